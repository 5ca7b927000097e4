#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in score server (stubs/ScoreServer.java) and opens swMIDlet
# in MicroEmulator, whose HTTP goes to that server through the http.proxyHost/http.proxyPort
# setting. SCORE_PORT picks the port (default 8765).
set -e
cd "$(dirname "$0")"
port=${SCORE_PORT:-8765}
mvn -q -B package -DskipTests
java -cp target/classes ScoreServer "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/emulator.classpath)" \
  org.microemu.app.Main --appclasspath target/classes --propertiesjad swMIDlet.jad swMIDlet
