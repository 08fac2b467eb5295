#!/usr/bin/env bash
# Runs the app under Robolectric and plays a script (a file argument, else standard input);
# see README.md for the script's lines.
set -euo pipefail
cd "$(dirname "$0")"
script=${1:-}
if [ -z "$script" ]; then
	script=$(mktemp)
	cat > "$script"
fi
script=$(realpath "$script")
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
	-Dmdep.outputFile=target/test.classpath >&2
export PATH="$PWD/stubs/bin:$PATH"
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
	-Djava.library.path=target -Dorg.robolectric.packagesToNotAcquire=calrilio.g729a -Dscript="$script" \
	-cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
	org.junit.runner.JUnitCore com.selletor.uclient.AppRunner
