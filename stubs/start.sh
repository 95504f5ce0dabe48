#!/usr/bin/env bash
# Starts the app under Robolectric (the device's stand-in) with the stand-in servers of stubs/.
# Usage: bash stubs/start.sh [INPUT_FOLDER]   (default: stubs/sample)
# The folder holds an ad image (.png, .jpg, ...), an APK and release.properties for it.
set -euo pipefail
cd "$(dirname "$0")/.."
input=$(realpath "${1:-stubs/sample}")
portfile=$(mktemp)
rm -f "$portfile"
java stubs/StubServer.java "$input" "$portfile" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do [ -s "$portfile" ] && break; sleep 0.2; done
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dstub.port="$(cat "$portfile")" \
    -Djava.util.logging.config.file=/dev/null 2>&1 | grep -E '^(==|splash|game screen|download|update|device)'
