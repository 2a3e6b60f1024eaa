#!/usr/bin/env bash
# Runs the example app under Robolectric against the stand-in servers, which it starts and stops.
# usage: example/run.sh [userA ticketA userB ticketB group text]
set -euo pipefail
cd "$(dirname "$0")/.."
A=${1:-alice} TA=${2:-t-alice} B=${3:-bob} TB=${4:-t-bob} G=${5:-team} TEXT=${6:-hello}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" standin.ImServer 0 "$A=$TA,$B=$TB" > target/standin.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
until PORT=$(grep -o 'on 127.0.0.1:[0-9]*' target/standin.log | cut -d: -f2) && [ -n "$PORT" ]; do sleep 0.2; done
mvn -q -B surefire:test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dim.server.port="$PORT" -Dexample.args="$A $TA $B $TB $G $TEXT" 2>&1 | grep -v 'Matching wrappers' || true
echo "--- IM server stand-in log ---"
cat target/standin.log
