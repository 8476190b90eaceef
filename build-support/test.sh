#!/usr/bin/env bash
# Prepares the build (AARs, R classes, resource table), compiles and runs every test under Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 build-support/prep.py
mvn -B test "$@"
