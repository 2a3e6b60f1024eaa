#!/usr/bin/env bash
# Runs the example app under Robolectric against the stand-in servers, which it starts and stops.
# usage: example/run.sh [userA ticketA userB ticketB group text [image voice]]
set -euo pipefail
cd "$(dirname "$0")/.."
A=${1:-alice} TA=${2:-t-alice} B=${3:-bob} TB=${4:-t-bob} G=${5:-team} TEXT=${6:-hello}
IMAGE=${7:-} VOICE=${8:-}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
APP_ID=$(grep -o 'IM_APP_ID" android:value="[^"]*' AndroidManifest.xml | cut -d'"' -f3)
APP_KEY=$(grep -o 'IM_APP_KEY" android:value="[^"]*' AndroidManifest.xml | cut -d'"' -f3)
# emptied first, so that the wait below cannot read the ports of an earlier run
: > target/standin.log
java -cp "target/classes:$(cat target/classpath.txt)" standin.StandIns 0 0 0 "$A=$TA,$B=$TB" "$APP_ID=$APP_KEY" \
  > target/standin.log 2>&1 &
SERVERS=$!
trap 'kill $SERVERS 2>/dev/null' EXIT
until grep -q 'stat server' target/standin.log; do sleep 0.2; done
IM_PORT=$(grep -o 'IM server stand-in on 127.0.0.1:[0-9]*' target/standin.log | cut -d: -f2)
UP_PORT=$(grep -o 'upload server stand-in on 127.0.0.1:[0-9]*' target/standin.log | cut -d: -f2)
mvn -q -B surefire:test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false -Dim.server.port="$IM_PORT" \
  -Dim.upload.url="http://127.0.0.1:$UP_PORT/upload" -Dim.download.url="http://127.0.0.1:$UP_PORT" \
  -Dexample.args="$A $TA $B $TB $G $TEXT" -Dexample.image="$IMAGE" -Dexample.voice="$VOICE" 2>&1 \
  | grep -v 'Matching wrappers' || true
echo "--- stand-in servers' log ---"
cat target/standin.log
