#!/bin/sh
# Stops the stand-ins that start.sh started (by the pid it wrote).
PID_FILE="$(cd "$(dirname "$0")" && pwd)/build/stubs.pid"
[ -f "$PID_FILE" ] && kill "$(cat "$PID_FILE")" 2>/dev/null && echo "stand-ins stopped"
rm -f "$PID_FILE"
