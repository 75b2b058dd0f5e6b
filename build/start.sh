#!/bin/bash
# Starts the app under Robolectric and runs the plugin commands given (see AppStart.java):
#   bash build/start.sh [options] COMMAND JSON [COMMAND JSON ...]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test > /dev/null
REPO="$(mvn -q help:evaluate -Dexpression=settings.localRepository -DforceStdout)"
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$REPO/org/robolectric/android-all/15-robolectric-14663667-2" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" ai.branefen.bellevo.AppStart "$@" 2> >(grep -v '^WARNING: \|^SLF4J' >&2)
