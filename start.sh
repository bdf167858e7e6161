#!/usr/bin/env bash
# Starts the app the way its host does: the back-end replacement from stubs/ on 127.0.0.1, then the
# launcher activity under Robolectric, which saves a PNG of its screen and prints the path.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${BACKEND_PORT:-8089}"
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/classpath.txt)" -Dbackend.port="$PORT" \
    com.melsavio.memories.stubs.backend.BackendServer > target/backend.log 2>&1 &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT
for _ in $(seq 50); do (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.2; done
mvn -q -B surefire:test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false \
    -Dmemories.api.url="http://127.0.0.1:$PORT/api/app/" -Dcaptura="$PWD/target/pantalla-inicio.png" \
    | grep "Captura" || { echo "the launcher did not start (see target/surefire-reports)"; exit 1; }
