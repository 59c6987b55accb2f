#!/bin/bash
# Starts the test hosts (stand-ins): Prosody on 127.0.0.1:5222 and the backend on 127.0.0.1:8443, each only if not already answering.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
# The servers must not inherit the caller's open files (a lock held by the caller, say).
for fd in /proc/$$/fd/*; do fd=${fd##*/}; [ "$fd" -gt 2 ] && eval "exec $fd>&-"; done 2>/dev/null || true

PROSODY_RUN=/var/lib/hkbu-prosody
BACKEND_RUN=/tmp/hkbu-backend
BACKEND_PORT="${HKBU_BACKEND_PORT:-8443}"
export HKBU_BACKEND_STATE="${HKBU_BACKEND_STATE:-$BACKEND_RUN/state.json}"
CFG="$PROSODY_RUN/prosody.cfg.lua"

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if ! answers 5222; then
    # Fresh runtime folder: config with absolute paths, our modules, empty data.
    # (Modules are copied so the prosody user can read them wherever the clone is.)
    if [ -f "$CFG" ]; then
        prosodyctl --config "$CFG" stop >/dev/null 2>&1 || true
    fi
    rm -rf "$PROSODY_RUN"
    mkdir -p "$PROSODY_RUN/data" "$PROSODY_RUN/modules" "$PROSODY_RUN/certs"
    cp "$HERE"/prosody/modules/*.lua "$PROSODY_RUN/modules/"
    sed "s|@RUN_DIR@|$PROSODY_RUN|g" "$HERE/prosody/prosody.cfg.lua" > "$CFG"
    chown -R prosody:prosody "$PROSODY_RUN"
    python3 -c 'import json, sys
for ssoid, user in json.load(open(sys.argv[1]))["users"].items(): print(ssoid, user["xmpp_password"])' \
        "$HERE/backend/data.json" |
    while read -r user pass; do
        prosodyctl --config "$CFG" register "$user" localhost "$pass"
    done
    # The real server's own sender (receipts come from it, see mod_server_ack.lua): tests send the
    # server's <command> messages from this account.
    prosodyctl --config "$CFG" register serverAck localhost serverAck-xmpp
    prosodyctl --config "$CFG" start
fi

if ! answers "$BACKEND_PORT"; then
    mkdir -p "$BACKEND_RUN" "$(dirname "$HKBU_BACKEND_STATE")"
    rm -f "$HKBU_BACKEND_STATE"
    nohup python3 "$HERE/backend/server.py" "$BACKEND_PORT" > "$BACKEND_RUN/server.log" 2>&1 < /dev/null &
    echo $! > "$BACKEND_RUN/server.pid"
fi

for _ in $(seq 40); do
    if answers 5222 && answers "$BACKEND_PORT"; then
        echo "test hosts up: xmpp 127.0.0.1:5222, backend https://127.0.0.1:$BACKEND_PORT"
        exit 0
    fi
    sleep 0.5
done
echo "test hosts did not come up within 20 s" >&2
for f in "$PROSODY_RUN/prosody.log" "$PROSODY_RUN/prosody.err" "$BACKEND_RUN/server.log"; do
    if [ -f "$f" ]; then echo "== $f" >&2; tail -n 50 "$f" >&2; fi
done
exit 1
