#!/usr/bin/env bash
# Starts the app on the phone stand-in (stubs/phone/Phone.kt): builds, then runs HomeActivity under
# Robolectric with the JVM flags the tests use. Reads its lines on stdin; `help` lists them.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/phone.cp </dev/null
flags=$(mvn -q -B help:evaluate -Dexpression=mai.jvm -DforceStdout </dev/null | sed 's/\x1b\[[0-9;]*m//g')
exec java $flags -cp "target/test-classes:target/classes:$(cat target/phone.cp)" dev.mai.android.Phone
