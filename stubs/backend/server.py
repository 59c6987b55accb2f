# Stand-in for the app's HTTPS backend (POST /im/api_HTTP.php): answers the actions the tests use from stubs/backend/data.json.
"""Small HTTPS server, Python 3 standard library only.

Usage: python3 server.py [PORT]   (or env HKBU_BACKEND_PORT; default 8443)
State file: env HKBU_BACKEND_STATE (default /tmp/hkbu-backend/state.json).
"""
import email.parser
import email.policy
import json
import os
import ssl
import sys
import tempfile
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SEED = os.path.join(HERE, "data.json")
STATE = os.environ.get("HKBU_BACKEND_STATE", "/tmp/hkbu-backend/state.json")
PATH = "/im/api_HTTP.php"
PROFILE_KEYS = ("full_name", "ssoid", "dept_unit_code", "sty_pgm", "sty_year",
                "faculty_office_resrch_cntr", "tel_no", "employee_type")

lock = threading.Lock()
data = {}


def load():
    global data
    path = STATE if os.path.exists(STATE) else SEED
    with open(path, encoding="utf-8") as f:
        data = json.load(f)


def save():
    folder = os.path.dirname(STATE) or "."
    os.makedirs(folder, exist_ok=True)
    fd, tmp = tempfile.mkstemp(dir=folder, suffix=".tmp")
    with os.fdopen(fd, "w", encoding="utf-8") as f:
        json.dump(data, f, indent=2)
    os.replace(tmp, STATE)


# --- views of the data ---

def profile(ssoid):
    user = data["users"][ssoid]
    p = {k: user.get(k, "") for k in PROFILE_KEYS}
    p["ssoid"] = ssoid
    return p


def rooms_of(ssoid):
    return [r for r in data["rooms"] if ssoid in r.get("members", [])]


def blocklist_of(ssoid):
    return [e for e in data["blocklist"] if e.get("to") == ssoid]


def broadcastlists_of(ssoid):
    return [b for b in data["broadcastlists"] if b.get("owner") == ssoid]


# --- actions: each takes (ssoid, params) and returns the reply dict ---

def initialize(ssoid, params):
    user = data["users"][ssoid]
    parts = {
        "extra": lambda: user.get("extra", {}),
        "blocklist": lambda: blocklist_of(ssoid),
        "broadcastlist": lambda: broadcastlists_of(ssoid),
        "permission": lambda: user.get("permission", {}),
    }
    partial = params.get("partial", "")
    if partial:
        if partial not in parts:
            return {"success": False, "error": "Unknown partial"}
        return {"success": True, partial: parts[partial]()}
    reply = {
        "success": True,
        "xmpp_username": ssoid,
        "xmpp_password": user.get("xmpp_password", ""),
        "xmpp_domain": data["xmpp_domain"],
        "xmpp_host": data["xmpp_host"],
        "xmpp_port": data["xmpp_port"],
        "profile": profile(ssoid),
        "rooms": rooms_of(ssoid),
    }
    for name, get in parts.items():
        reply[name] = get()
    return reply


def get_user_info(ssoid, params):
    try:
        ids = json.loads(params.get("jids", "[]"))
    except ValueError:
        return {"success": False, "error": "Invalid jids"}
    if not isinstance(ids, list):
        return {"success": False, "error": "Invalid jids"}
    reply = {"success": True}
    for i in ids:
        if isinstance(i, str) and i in data["users"]:
            reply[i] = profile(i)
    return reply


def get_group_chat_info(ssoid, params):
    room = params.get("muc_room", "")
    if room:
        found = [r for r in data["rooms"] if r["muc_room"] == room]
    else:
        found = rooms_of(ssoid)
    return {"success": True, "list": found}


def blocklist_entry(params):
    entry = {k: params.get(k, "") for k in ("from", "to", "type")}
    if not entry["from"] or not entry["to"] or entry["type"] not in ("im", "call"):
        return None
    return entry


def create_blocklist(ssoid, params):
    entry = blocklist_entry(params)
    if entry is None:
        return {"success": False, "error": "Invalid blocklist entry"}
    if entry not in data["blocklist"]:
        data["blocklist"].append(entry)
        save()
    return {"success": True, "blocklist": blocklist_of(ssoid)}


def remove_blocklist(ssoid, params):
    entry = blocklist_entry(params)
    if entry is None:
        return {"success": False, "error": "Invalid blocklist entry"}
    if entry in data["blocklist"]:
        data["blocklist"].remove(entry)
        save()
    return {"success": True, "blocklist": blocklist_of(ssoid)}


ACTIONS = {
    "initialize": initialize,
    "getUserInfo": get_user_info,
    "getGroupChatInfo": get_group_chat_info,
    "createBlocklist": create_blocklist,
    "removeBlocklist": remove_blocklist,
}


def handle(params):
    ssoid = params.get("username", "")
    user = data["users"].get(ssoid)
    if user is None or user.get("sso_password") != params.get("password", ""):
        return {"success": False, "error": "Invalid SSO id or password"}
    action = ACTIONS.get(params.get("action", ""))
    if action is None:
        return {"success": False, "error": "Unknown action"}
    return action(ssoid, params)


# --- HTTP ---

def parse_form(content_type, body):
    """Fields of a multipart/form-data or application/x-www-form-urlencoded body, as str -> str."""
    if content_type.lower().startswith("multipart/form-data"):
        head = ("Content-Type: %s\r\nMIME-Version: 1.0\r\n\r\n" % content_type).encode("latin-1")
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
        fields = {}
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if name:
                payload = part.get_payload(decode=True) or b""
                fields[name] = payload.decode(part.get_content_charset() or "utf-8", "replace")
        return fields
    pairs = urllib.parse.parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True)
    return dict(pairs)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if urllib.parse.urlsplit(self.path).path != PATH:
            self.send_error(404)
            return
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length)
        params = parse_form(self.headers.get("Content-Type", ""), body)
        with lock:
            reply = handle(params)
        out = json.dumps(reply).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        print("connection from %s:%d failed: %s" % (client_address + (sys.exc_info()[1],)), flush=True)


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("HKBU_BACKEND_PORT", "8443"))
    load()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server = Server(("127.0.0.1", port), Handler)
    # The TLS handshake happens in each request's thread, so a stalled client blocks no other.
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("backend stand-in on https://127.0.0.1:%d%s, state %s" % (port, PATH, STATE), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
