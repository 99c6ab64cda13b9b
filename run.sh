#!/usr/bin/env bash
# Starts the app as its users run it: MicroEmulator with the MIDlet, and the stand-ins from stubs/ on this machine.
# Usage: ./run.sh [extra MicroEmulator options]      State (RMS, logs, SMS outbox) lives under run/.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-18080}
RUN=${RUN:-$PWD/run}
mkdir -p "$RUN/home"
if [ ! -f target/classes/res/pl.lng ] || [ ! -f target/cp.txt ] || [ -n "$(find src stubs -newer target/cp.txt -type f | head -1)" ]; then
    mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
fi
CP="target/classes:$(cat target/cp.txt)"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true; sleep 1; kill -9 "${pids[@]}" 2>/dev/null || true' EXIT

# the app's map server
java -Djava.awt.headless=true -cp "$CP" stubs.server.MapServer "$PORT" stubs/data/server "$RUN/server.log" > "$RUN/server.out" 2>&1 &
pids+=($!)
# the Bluetooth GPS receiver, on BlueCove's emulated radio (it hosts the emulated stack's registry)
java -Djava.awt.headless=true -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true \
    -Dbluecove.emulator.properties=stubs/data/gps/bluecove.emulator.properties \
    -cp "$CP" stubs.gps.BluetoothGps stubs/data/gps/track.txt > "$RUN/gps.out" 2>&1 &
pids+=($!)
sleep 2

run_me=(java -Duser.home="$RUN/home" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -Dbluecove.stack=emulator -Djsr179.track=stubs/data/gps/track.txt -Dwma.outbox="$RUN/outbox.txt" \
    -cp "$CP" org.microemu.app.Main --resizableDevice 240 320 \
    --appclasspath target/classes jaldalio.core.JaldalioMain --propertiesjad src/main/jad/jaldalio.jad "$@")
if [ -n "${DISPLAY:-}" ]; then "${run_me[@]}"; else xvfb-run -a -s "-screen 0 800x600x24" "${run_me[@]}"; fi
