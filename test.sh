#!/bin/bash
# Builds and runs all tests; GUI tests get a virtual display with a tray host.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:77
  Xvfb "$DISPLAY" -screen 0 1280x1024x24 >/dev/null 2>&1 &
  XVFB=$!
  trap 'kill $XVFB 2>/dev/null || true' EXIT
  sleep 1
  trayer >/dev/null 2>&1 &
fi
mvn -B test
