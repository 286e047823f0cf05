#!/usr/bin/env bash
# Runs the terrain explorer against the stand-in servers (stubs/src/main/java/standin), which
# answer on this machine for the terrain data, map tile, satellite, Overpass and Nominatim servers.
#
# Usage: ./start.sh [TerrainGui arguments, e.g. -debug]
# STANDIN_PORT sets the stand-in's port (default: a free one); JAVA_OPTS adds JVM options.
set -euo pipefail
cd "$(dirname "$0")"

if [ -z "${JAVA_HOME:-}" ]; then
	# Without a Temurin JDK, the java on the PATH.
	JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk* 2>/dev/null | head -1) || true
	export JAVA_HOME
fi
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"

# Build when nothing is built yet or a source or the pom changed since the last build.
if [ ! -f target/.start-built ] || [ -n "$(find pom.xml src/main stubs/src/main -newer target/.start-built -print -quit)" ]; then
	mvn -q -B compile
	touch target/.start-built
fi
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
	mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
CP="target/classes:$(cat target/classpath.txt)"

LOG=target/standin.log
"$JAVA" -cp "$CP" standin.StandInServer "${STANDIN_PORT:-0}" >"$LOG" 2>&1 &
SERVER_PID=$!
trap 'kill "$SERVER_PID" 2>/dev/null || true' EXIT

URL=""
for _ in $(seq 1 300); do
	URL=$(sed -n 's/^export TALVENO_TERRAIN3D_SERVER=//p' "$LOG")
	if [ -n "$URL" ] || ! kill -0 "$SERVER_PID" 2>/dev/null; then
		break
	fi
	sleep 0.1
done
if [ -z "$URL" ]; then
	echo "The stand-in servers did not start:" >&2
	cat "$LOG" >&2
	exit 1
fi
echo "Stand-in servers at $URL (log: $LOG)"

# Not exec, so the trap stops the stand-in when the program exits.
TALVENO_TERRAIN3D_SERVER="$URL" "$JAVA" ${JAVA_OPTS:-} -cp "$CP" talveno.minecraft.terrain3d.gui.TerrainGui "$@"
