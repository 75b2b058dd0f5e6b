#!/bin/bash
# Starts the app under Robolectric and runs the plugin commands given (see AppStart.java):
#   bash build/start.sh [options] COMMAND JSON [COMMAND JSON ...]
# BUILD_DIR chooses the build folder (default target).
set -euo pipefail
cd "$(dirname "$0")/.."
B="$(realpath -m "${BUILD_DIR:-target}")"
if ! out="$(mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -DbuildDir="$B" -Dmdep.outputFile="$B/test.classpath" -Dmdep.includeScope=test 2>&1)"; then echo "$out" >&2; exit 1; fi
REPO="$(mvn -q -B -Dstyle.color=never help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null | sed "s/\x1b\[[0-9;]*m//g")"
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$REPO/org/robolectric/android-all/15-robolectric-14663667-2" \
  -cp "$B/test-classes:$B/classes:$(cat "$B/test.classpath")" ai.branefen.bellevo.AppStart "$@" 2> >(grep -v '^WARNING: \|^SLF4J\|WARN: Android SDK 3[67]' >&2)
