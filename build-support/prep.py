#!/usr/bin/env python3
"""Prepares the Maven build of this Android app where there is no Android SDK or Gradle.

1. installs the tiny build extension (build-support/aar-handler) that maps type "aar" to a jar;
2. lists the dependency graph (POMs only) and downloads every artifact whose POM says aar;
3. puts each AAR's classes (merged with its libs/*.jar) into aar-repo/ under its own coordinates,
   so Maven resolves them like jars, and unpacks res/ and the manifest under target/aar/;
4. runs aapt once over the app's res and every library's res: R classes for the app and the
   libraries that read theirs, and the resource table Robolectric loads (test_config.properties).
"""
import json
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
M2 = os.path.join(os.path.expanduser("~"), ".m2", "repository")
TARGET = os.path.join(ROOT, "target")
AAR_REPO = os.path.join(ROOT, "aar-repo")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.zentato.poueni"


def mvn(args, cwd=ROOT):
    subprocess.run(["mvn", "-B", "-q"] + args, cwd=cwd, check=True)


def install_extension():
    dest = os.path.join(M2, "com/zentato/build/aar-handler/1.0")
    os.makedirs(dest, exist_ok=True)
    src = os.path.join(ROOT, "build-support/aar-handler/META-INF/plexus/components.xml")
    with zipfile.ZipFile(os.path.join(dest, "aar-handler-1.0.jar"), "w") as z:
        z.write(src, "META-INF/plexus/components.xml")
    with open(os.path.join(dest, "aar-handler-1.0.pom"), "w") as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>com.zentato.build</groupId>'
                '<artifactId>aar-handler</artifactId><version>1.0</version></project>\n')


def collect():
    out = os.path.join(TARGET, "deps.txt")
    mvn(["org.apache.maven.plugins:maven-dependency-plugin:3.8.1:collect", "-DoutputFile=" + out])
    coords = set()
    for line in open(out):
        parts = line.strip().split(" ")[0].split(":")
        if len(parts) >= 5:
            coords.add((parts[0], parts[1], parts[-2]))
    return sorted(coords)


def pom_path(g, a, v):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.pom")


def packaging(g, a, v):
    path = pom_path(g, a, v)
    if not os.path.exists(path):
        return "jar"
    m = re.search(r"<packaging>\s*([\w.-]+)\s*</packaging>", open(path, encoding="utf-8").read())
    return m.group(1) if m else "jar"


def fetch_aars(aars):
    fetch = os.path.join(TARGET, "aar-fetch")
    os.makedirs(fetch, exist_ok=True)
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        "<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>" for g, a, v in aars)
    with open(os.path.join(fetch, "pom.xml"), "w") as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId>'
                f'<artifactId>fetch</artifactId><version>1</version><dependencies>{deps}'
                '</dependencies></project>\n')
    mvn(["org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
         "-Dmdep.useRepositoryLayout=true", "-DoutputDirectory=" + os.path.join(fetch, "out")],
        cwd=fetch)
    return os.path.join(fetch, "out")


def unpack(aars, fetched):
    """Returns [(manifest package, res dir or None, classes jar)] for every AAR."""
    libs = []
    for g, a, v in aars:
        aar = os.path.join(fetched, g.replace(".", "/"), a, v, f"{a}-{v}.aar")
        dest = os.path.join(AAR_REPO, g.replace(".", "/"), a, v)
        os.makedirs(dest, exist_ok=True)
        jar = os.path.join(dest, f"{a}-{v}.jar")
        shutil.copy(pom_path(g, a, v), os.path.join(dest, f"{a}-{v}.pom"))
        unpacked = os.path.join(TARGET, "aar", f"{g}_{a}")
        shutil.rmtree(unpacked, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(unpacked, [n for n in z.namelist()
                                    if n.startswith("res/") or n == "AndroidManifest.xml"])
            inner = [n for n in z.namelist()
                     if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            seen = set()
            with zipfile.ZipFile(jar, "w", zipfile.ZIP_DEFLATED) as out:
                for name in inner:
                    with zipfile.ZipFile(z.open(name)) as part:
                        for entry in part.infolist():
                            if entry.filename not in seen and not entry.is_dir():
                                seen.add(entry.filename)
                                out.writestr(entry, part.read(entry))
        manifest = os.path.join(unpacked, "AndroidManifest.xml")
        pkg = ET.parse(manifest).getroot().get("package") if os.path.exists(manifest) else None
        res = os.path.join(unpacked, "res")
        libs.append((pkg, res if os.path.isdir(res) and os.listdir(res) else None, jar))
    return libs


def fix_res(res):
    """aapt v1 against API 29: no <id name=.../> shorthand in values, no attributes past API 29."""
    for dirpath, _, files in os.walk(res):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(dirpath, name)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r"<item name=\"android:lStar\"[^<]*</item>", "", fixed)
            fixed = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", fixed)
            fixed = re.sub(r"<attr name=\"android:lStar\"\s*/>", "", fixed)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)


def referenced_r_packages(jars):
    found = set()
    pattern = re.compile(rb"([a-z][a-z0-9_]*(?:/[a-z0-9_]+)+)/R\$")
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            for n in z.namelist():
                if n.endswith(".class"):
                    for m in pattern.finditer(z.read(n)):
                        found.add(m.group(1).decode().replace("/", "."))
    return found


def run_aapt(libs):
    for _, res, _ in libs:
        if res:
            fix_res(res)
    wanted = referenced_r_packages([jar for _, _, jar in libs])
    extra = sorted({pkg for pkg, _, _ in libs if pkg and pkg in wanted and pkg != APP_PACKAGE})
    gen = os.path.join(TARGET, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(ROOT, "src/main/res")]
    for _, res, _ in libs:
        if res:
            cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(extra), "-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)
    if not os.path.exists(apk):
        sys.exit("aapt made no resource table")
    for dirpath, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(dirpath, name)
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"/\*.*?\*/", "", text, flags=re.S)
            open(path, "w", encoding="utf-8").write(re.sub(r"\n\s*\n", "\n", text))
    conf = os.path.join(TARGET, "generated-test-resources/robolectric/com/android/tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.join(ROOT, 'src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={apk}\nandroid_custom_package={APP_PACKAGE}\n")


def newest(*paths):
    stamps = [os.path.getmtime(p) for p in paths if os.path.isfile(p)]
    for top in paths:
        for dirpath, _, files in os.walk(top):
            stamps += [os.path.getmtime(os.path.join(dirpath, f)) for f in files]
    return max(stamps)


def main():
    os.makedirs(TARGET, exist_ok=True)
    install_extension()
    saved = os.path.join(TARGET, "libs.json")
    if os.path.exists(saved) and os.path.getmtime(saved) > newest(os.path.join(ROOT, "pom.xml")):
        libs = json.load(open(saved))
    else:
        aars = [c for c in collect() if packaging(*c) == "aar"]
        libs = unpack(aars, fetch_aars(aars))
        json.dump(libs, open(saved, "w"))
    apk = os.path.join(TARGET, "resources.ap_")
    if not os.path.exists(apk) or os.path.getmtime(apk) < newest(
            saved, os.path.join(ROOT, "src/main/AndroidManifest.xml"), os.path.join(ROOT, "src/main/res")):
        run_aapt(libs)
    print(f"prep: {len(libs)} AARs on the classpath, R classes and resources up to date")


if __name__ == "__main__":
    main()
