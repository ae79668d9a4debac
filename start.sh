#!/usr/bin/env bash
# The start (README): builds, runs the subscription stand-in with its sample data on a free port
# and the app under Robolectric, which reads commands from standard input; ends the server after.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile >&2
java -cp target/test-classes stubs.SubServer 0 stubs/subs.txt > target/subserver.log &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
until grep -q port target/subserver.log; do sleep 0.2; done
port=$(grep -o '[0-9]*$' target/subserver.log)
echo "subscription server: 127.0.0.1:$port, pid $server" >&2
java -Dplazmo.base=http://127.0.0.1:$port/sub/ -Drobolectric.usePreinstrumentedJars=false \
    --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore ru.torrarix.vpn.Device
