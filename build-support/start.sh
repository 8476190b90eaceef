#!/usr/bin/env bash
# Starts the app as its users run it here: the backend stand-in on a loopback port, MainActivity
# under Robolectric (the host) pointed at it; prints the Home screen's texts, saves target/home.png.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 build-support/prep.py
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt \
  -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore com.zentato.poueni.start.StartApp
