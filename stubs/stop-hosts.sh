#!/bin/bash
# Stops the test hosts that stubs/start-hosts.sh started (Prosody and the backend stand-in); used by hand.
set -uo pipefail
PROSODY_RUN=/var/lib/hkbu-prosody
BACKEND_RUN=/tmp/hkbu-backend

if [ -f "$PROSODY_RUN/prosody.cfg.lua" ]; then
    prosodyctl --config "$PROSODY_RUN/prosody.cfg.lua" stop || true
fi
if [ -f "$BACKEND_RUN/server.pid" ]; then
    kill "$(cat "$BACKEND_RUN/server.pid")" 2>/dev/null || true
    rm -f "$BACKEND_RUN/server.pid"
fi
