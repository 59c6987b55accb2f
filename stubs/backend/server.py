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
import time
import urllib.parse
import xml.sax.saxutils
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
        "hotlines": lambda: hotlines_of(ssoid),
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
        "server_version": data.get("server_version"),
        "upload_limit_mb": data.get("upload_limit_mb", 20),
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
    # The app sends bare JIDs or local parts for from/to; the data keeps local parts.
    entry["from"] = local_part(entry["from"])
    entry["to"] = local_part(entry["to"])
    if not entry["from"] or not entry["to"] or entry["type"] not in ("im", "call", "all"):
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


# --- groups, directory and phonebook (the "groups" screens) ---

def local_part(jid):
    """The app mixes local parts and full JIDs in one field: keep the part before '@'."""
    return (jid or "").split("@", 1)[0].strip()


def jid_list(params, key="jid"):
    """A field holding a JSON array of JIDs, as a list of local parts, or None if unreadable."""
    try:
        value = json.loads(params.get(key) or "null")
    except ValueError:
        return None
    if not isinstance(value, list) or not all(isinstance(v, str) for v in value):
        return None
    return [local_part(v) for v in value if local_part(v)]


def find_room(params):
    name = local_part(params.get("muc_room", ""))
    for room in data["rooms"]:
        if room["muc_room"] == name:
            return room
    return None


def vcard_xml(ssoid):
    user = data["users"][ssoid]
    esc = xml.sax.saxutils.escape
    return ("<vCard xmlns='vcard-temp'><FN>%s</FN><NICKNAME>%s</NICKNAME><JABBERID>%s@%s</JABBERID>"
            "<ORG><ORGNAME>%s</ORGNAME></ORG></vCard>"
            % (esc(user.get("full_name", "")), esc(user.get("full_name", "")), esc(ssoid), esc(data["xmpp_domain"]),
               esc(user.get("dept_unit_code", ""))))


def search_vcard(ssoid, params):
    """Directory search: users whose SSO id or full name holds the query (any case), by name,
    one page of `count`; me=1 (the one-to-one screen) leaves the asking user out."""
    query = params.get("query", "").strip().lower()
    if len(query) < 3:
        return {"success": False, "error": "Query too short"}
    try:
        page = max(1, int(params.get("page", "1")))
        count = max(1, int(params.get("count", "10")))
    except ValueError:
        return {"success": False, "error": "Invalid page"}
    found = sorted((s for s, u in data["users"].items()
                    if (query in s.lower() or query in u.get("full_name", "").lower())
                    and not (params.get("me") == "1" and s == ssoid)),
                   key=lambda s: (data["users"][s].get("full_name", "").lower(), s))
    entries = []
    for s in found[(page - 1) * count:page * count]:
        entry = profile(s)
        entry.update({"username": s, "created_at": data["users"][s].get("created_at", ""),
                      "vcard": vcard_xml(s)})
        entries.append({k: str(v) for k, v in entry.items()})
    return {"success": True, "count_total": len(found), "page": page, "list": entries}


def add_group_chat_jid(ssoid, params):
    """Adds members to a room; a room that does not exist yet is created (an IM group) with the
    asking user as its owner (or the named owner) and member."""
    name = local_part(params.get("muc_room", ""))
    jids = jid_list(params)
    if not name or not jids:
        return {"success": False, "error": "Invalid room or jid"}
    unknown = [j for j in jids if j not in data["users"]]
    if unknown:
        return {"success": False, "error": "Unknown user " + ", ".join(unknown)}
    room = find_room(params)
    if room is None:
        owner = local_part(params.get("owner", "")) or ssoid
        if owner != ssoid:
            return {"success": False, "error": "Not allowed"}
        room = {"muc_room": name, "muc_room_name": params.get("muc_room_name", "") or name,
                "group_type": 2, "owner": [ssoid], "members": [ssoid]}
        data["rooms"].append(room)
    elif ssoid not in room.get("members", []):
        return {"success": False, "error": "Not a member"}
    for j in jids:
        if j not in room["members"]:
            room["members"].append(j)
    save()
    return {"success": True, "room": room}


def remove_group_chat_jid(ssoid, params):
    """Removes members from a room: anyone may remove themself (leave), an owner anyone. A room
    left without members is deleted."""
    room = find_room(params)
    jids = jid_list(params)
    if room is None or not jids:
        return {"success": False, "error": "Invalid room or jid"}
    if jids != [ssoid] and ssoid not in room.get("owner", []):
        return {"success": False, "error": "Not an owner"}
    if ssoid not in room.get("members", []):
        return {"success": False, "error": "Not a member"}
    room["members"] = [m for m in room["members"] if m not in jids]
    room["owner"] = [o for o in room.get("owner", []) if o not in jids]
    if not room["members"]:
        data["rooms"].remove(room)
    save()
    return {"success": True, "room": room}


def update_muc_room_info(ssoid, params):
    """Renames a room: members may rename IM and public groups, only owners private ones."""
    room = find_room(params)
    new_name = params.get("muc_room_name", "").strip()
    if room is None or not new_name:
        return {"success": False, "error": "Invalid room or name"}
    if ssoid not in room.get("members", []) or (room.get("group_type") == 1 and ssoid not in room.get("owner", [])):
        return {"success": False, "error": "Not allowed"}
    room["muc_room_name"] = new_name
    save()
    return {"success": True, "room": room}


def set_group_chat_owner(ssoid, params):
    """Replaces a room's owners with the given members (at least one); only an owner may."""
    room = find_room(params)
    jids = jid_list(params)
    if room is None or not jids:
        return {"success": False, "error": "Invalid room or jid"}
    if ssoid not in room.get("owner", []):
        return {"success": False, "error": "Not an owner"}
    if any(j not in room.get("members", []) for j in jids):
        return {"success": False, "error": "Owners must be members"}
    room["owner"] = list(dict.fromkeys(jids))
    save()
    return {"success": True, "room": room}


PHONEBOOK_KEYS = PROFILE_KEYS + ("sty_level",)


def get_phonebook(ssoid, params):
    """The directory phonebook as the XML document the app parses (ContactResponseParser)."""
    esc = xml.sax.saxutils.escape
    out = ["<?xml version='1.0' encoding='UTF-8'?><response><action><name>hkbu_getPhonebook</name>"
           "<result>ok</result><version>%s</version></action><data>" % esc(str(data.get("phonebook_version", "1")))]
    for s in sorted(data["users"]):
        user = dict(data["users"][s], ssoid=s)
        out.append("<contact>" + "".join("<%s>%s</%s>" % (k, esc(str(user.get(k, ""))), k)
                                         for k in PHONEBOOK_KEYS) + "</contact>")
    out.append("</data></response>")
    return "".join(out)


# --- hotlines: students open cases, the hotline's agents accept, re-assign and close them ---

def hotline_view(h):
    agents = []
    for a in h.get("agents", []):
        p = profile(a)
        p["jid"] = a + "@" + data["xmpp_domain"]
        agents.append(p)
    return {"hotline_id": h["hotline_id"], "name": h.get("name", h["hotline_id"]),
            "subject": h.get("subject", ""), "agents": agents}


def hotlines_of(ssoid):
    """The Initialize part: the hotlines the user writes to as a student, and those they serve."""
    hotlines = data.get("hotlines", [])
    return {"student": [hotline_view(h) for h in hotlines if ssoid in h.get("students", [])],
            "agent": [hotline_view(h) for h in hotlines if ssoid in h.get("agents", [])]}


def find_hotline(params):
    hotline_id = params.get("hotline_id", "")
    for h in data.get("hotlines", []):
        if h["hotline_id"] == hotline_id:
            return h
    return None


def open_case(hotline_id, student):
    """The student's case on that hotline that is not closed yet, or None."""
    for c in data.setdefault("hotline_cases", []):
        if c["hotline_id"] == hotline_id and c["student"] == student and c["status"] != 3:
            return c
    return None


def create_hotline_case(ssoid, params):
    """A student opens a case on a hotline; while one is open, that one is returned."""
    h = find_hotline(params)
    student = local_part(params.get("student_ssoid", ""))
    if h is None:
        return {"success": False, "error": "Unknown hotline"}
    if student != ssoid or student not in h.get("students", []):
        return {"success": False, "error": "Not a student of this hotline"}
    case = open_case(h["hotline_id"], student)
    if case is None:
        cases = data["hotline_cases"]
        case = {"case_id": max([c["case_id"] for c in cases] + [0]) + 1, "hotline_id": h["hotline_id"],
                "student": student, "agent": "", "status": 0, "created": int(time.time())}
        cases.append(case)
        save()
    return {"success": True, "case": case}


def agent_case(ssoid, params):
    """The open case an agent of the hotline acts on, or an error reply."""
    h = find_hotline(params)
    if h is None:
        return None, {"success": False, "error": "Unknown hotline"}
    if ssoid not in h.get("agents", []):
        return None, {"success": False, "error": "Not an agent of this hotline"}
    case = open_case(h["hotline_id"], local_part(params.get("student_ssoid", "")))
    if case is None:
        return None, {"success": False, "error": "No open case"}
    return case, None


def update_hotline_case(ssoid, params):
    """Accept (agent_ssoid = the caller) or re-assign (agent_ssoid empty) a case."""
    case, error = agent_case(ssoid, params)
    if error:
        return error
    agent = local_part(params.get("agent_ssoid", ""))
    if case["agent"] and case["agent"] != ssoid:
        return {"success": False, "error": "Case taken by another agent"}
    if agent and agent != ssoid:
        return {"success": False, "error": "Agents accept cases only for themselves"}
    case["agent"] = agent
    case["status"] = 1 if agent else 0
    case["updated"] = int(time.time())
    save()
    return {"success": True, "case": case}


def remove_hotline_case(ssoid, params):
    """Closes a case; an agent closes an open case or one they hold."""
    case, error = agent_case(ssoid, params)
    if error:
        return error
    if case["agent"] and case["agent"] != ssoid:
        return {"success": False, "error": "Case taken by another agent"}
    case["agent"] = ssoid
    case["status"] = 3
    case["updated"] = int(time.time())
    save()
    return {"success": True, "case": case}


# --- chat window: call checks and file transfer ---

FILES = os.path.join(os.path.dirname(STATE) or ".", "files")
CONFERENCE_MAX = 10


def check_sip_tel_no(ssoid, params):
    user = data["users"].get(params.get("ssoid", ""))
    if user is None:
        return {"success": False, "error": "Unknown user"}
    return {"success": True, "sip_tel_no": user.get("sip_tel_no", "")}


def check_group_action(ssoid, params):
    found = [r for r in data["rooms"] if r["muc_room"] == params.get("group_name", "")]
    if not found:
        return {"success": False, "error": "Unknown group"}
    if params.get("check") != "conference":
        return {"success": False, "error": "Unknown check"}
    limit = found[0].get("conference_max", CONFERENCE_MAX)
    return {"success": True, "allow": len(found[0].get("members", [])) <= limit, "max": limit}


class UploadedFile:
    """A file part of a multipart form."""

    def __init__(self, filename, content_type, content):
        self.filename = filename
        self.content_type = content_type
        self.content = content


def upload_file(ssoid, params):
    """Stores the part "file" under a new file id (FILES/<fid>) and answers that id."""
    part = params.get("file")
    if not isinstance(part, UploadedFile):
        return {"success": False, "error": "No file"}
    fid = os.urandom(8).hex()
    os.makedirs(FILES, exist_ok=True)
    with open(os.path.join(FILES, fid), "wb") as f:
        f.write(part.content)
    data.setdefault("files", {})[fid] = {
        "owner": ssoid,
        "name": os.path.basename(part.filename or fid),
        "type": part.content_type or "application/octet-stream",
        "size": len(part.content),
        "thumbnail": params.get("thumbnail") == "1",
        "attachmentType": params.get("attachmentType", "0"),
        "time": int(time.time() * 1000),
    }
    save()
    return {"success": True, "fid": fid, "fileSize": len(part.content)}


def stored_file(query, thumbnail):
    """(path, entry) of a stored file for a request with fid, username and password; or an HTTP code."""
    user = data["users"].get(query.get("username", ""))
    if user is None or user.get("sso_password") != query.get("password", ""):
        return 403
    entry = data.get("files", {}).get(query.get("fid", ""))
    path = os.path.join(FILES, query.get("fid", ""))
    if entry is None or not os.path.isfile(path) or (thumbnail and not entry.get("thumbnail")):
        return 404
    return path, entry


# --- settings: user extras, avatars, push devices, logout ---

AVATARS = os.path.join(os.path.dirname(STATE) or ".", "avatars")


def change_user_extra(ssoid, params):
    """Sets one of the user's own extra settings (variable, value). Only settings the user has
    may change; the SIM ring switch ("0" on, "1" off) needs a DID number on the account."""
    if params.get("ssoid", ssoid) != ssoid:
        return {"success": False, "error": "Not your account"}
    extra = data["users"][ssoid].setdefault("extra", {})
    variable, value = params.get("variable", ""), params.get("value", "")
    if variable not in extra or variable in ("did_number", "sip_pin"):
        return {"success": False, "error": "Unknown setting"}
    if variable == "disableSimRing":
        if not extra.get("did_number"):
            return {"success": False, "error": "No DID number on this account"}
        if value not in ("0", "1"):
            return {"success": False, "error": "Invalid value"}
    extra[variable] = value
    save()
    return {"success": True, "extra": extra}


def upload_avatar(ssoid, params):
    """Stores the part "avatar" as the picture of the user (type "user", id = own SSO id) or of a
    room (type "group", id = room JID or name; a room that exists must have the user as member)."""
    part = params.get("avatar")
    if not isinstance(part, UploadedFile) or not part.content:
        return {"success": False, "error": "No picture"}
    kind, target = params.get("type", ""), local_part(params.get("id", ""))
    if kind == "user":
        if target != ssoid:
            return {"success": False, "error": "Not your account"}
    elif kind == "group":
        room = [r for r in data["rooms"] if r["muc_room"] == target]
        if not target or (room and ssoid not in room[0].get("members", [])):
            return {"success": False, "error": "Not a member of this group"}
    else:
        return {"success": False, "error": "Unknown avatar type"}
    key = kind + "-" + target
    os.makedirs(AVATARS, exist_ok=True)
    with open(os.path.join(AVATARS, key), "wb") as f:
        f.write(part.content)
    now = int(time.time() * 1000)
    data.setdefault("avatars", {})[key] = {"type": part.content_type or "image/jpeg",
                                           "size": len(part.content), "by": ssoid, "time": now}
    save()
    return {"success": True, "time": now}


def device_registration(ssoid, params):
    """Keeps the device's push registration id for the user; one entry per device (udid)."""
    reg = params.get("registrationId", "")
    if not reg:
        return {"success": False, "error": "No registration id"}
    udid = params.get("udid", "")
    devices = data.setdefault("devices", [])
    devices[:] = [d for d in devices
                  if d["registrationId"] != reg and not (d["ssoid"] == ssoid and d["udid"] == udid)]
    devices.append({"ssoid": ssoid, "udid": udid, "registrationId": reg,
                    "device": params.get("device", ""), "model": params.get("model", ""),
                    "version": params.get("version", "")})
    save()
    return {"success": True}


def logout(ssoid, params):
    """Signs the device out: it gets no more pushes for the user; the logout is noted on the user."""
    udid = params.get("udid", "")
    devices = data.setdefault("devices", [])
    devices[:] = [d for d in devices if not (d["ssoid"] == ssoid and d["udid"] == udid)]
    data["users"][ssoid]["last_logout"] = {"udid": udid, "model": params.get("model", ""),
                                           "device": params.get("device", ""),
                                           "time": int(time.time() * 1000)}
    save()
    return {"success": True}


# --- calls: SIP accounts lent for a call, diagnosis reports ---

def sip_pool():
    return data.setdefault("sip", {"domain": data["xmpp_domain"], "pool": [], "assigned": {}})


def acquire_account(ssoid, params):
    """Lends the user (params jid) a SIP extension of the pool; the same one while held."""
    jid = params.get("jid", "") or ssoid
    sip = sip_pool()
    assigned = sip.setdefault("assigned", {})
    for extension, holder in assigned.items():
        if holder == jid:
            break
    else:
        free = [e["extension"] for e in sip["pool"] if e["extension"] not in assigned]
        if not free:
            return {"success": False, "error": "No free SIP account"}
        extension = free[0]
        assigned[extension] = jid
        save()
    password = next(e["password"] for e in sip["pool"] if e["extension"] == extension)
    return {"success": True, "extension": extension, "password": password, "domain": sip["domain"]}


def release_account(ssoid, params):
    """Gives back the extensions the user (params jid) holds."""
    jid = params.get("jid", "") or ssoid
    assigned = sip_pool().setdefault("assigned", {})
    held = [e for e, holder in assigned.items() if holder == jid]
    for extension in held:
        del assigned[extension]
    if held:
        save()
    return {"success": True, "released": held}


def log_diagnosis(ssoid, params):
    """Keeps a diagnosis report (params log, HTML) with its sender."""
    log = params.get("log", "")
    if not log:
        return {"success": False, "error": "Empty log"}
    data.setdefault("diagnosis_logs", []).append({"ssoid": ssoid, "log": log})
    save()
    return {"success": True}


ACTIONS = {
    "acquireAccount": acquire_account,
    "releaseAccount": release_account,
    "logDiagnosis": log_diagnosis,
    "checkSipTelNo": check_sip_tel_no,
    "checkGroupAction": check_group_action,
    "uploadFile": upload_file,
    "initialize": initialize,
    "createHotlineCase": create_hotline_case,
    "updateHotlineCase": update_hotline_case,
    "removeHotlineCase": remove_hotline_case,
    "getUserInfo": get_user_info,
    "getGroupChatInfo": get_group_chat_info,
    "createBlocklist": create_blocklist,
    "removeBlocklist": remove_blocklist,
    "searchVCard": search_vcard,
    "addGroupChatJID": add_group_chat_jid,
    "removeGroupChatJID": remove_group_chat_jid,
    "updateMUCRoomInfo": update_muc_room_info,
    "setGroupChatOwner": set_group_chat_owner,
    "getPhonebook": get_phonebook,
    "changeUserExtra": change_user_extra,
    "uploadAvatar": upload_avatar,
    "deviceRegistration": device_registration,
    "logout": logout,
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
                if part.get_filename() is not None:
                    fields[name] = UploadedFile(part.get_filename(), part.get_content_type(), payload)
                    continue
                fields[name] = payload.decode(part.get_content_charset() or "utf-8", "replace")
        return fields
    pairs = urllib.parse.parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True)
    return dict(pairs)


class Handler(BaseHTTPRequestHandler):
    def send_stored_file(self, url, form):
        # POST /im/thumbnail.php and /im/download.php: a stored file (see upload_file), fid and
        # filename in the query, username and password in the form body (never in the address).
        query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        query["username"] = form.get("username", "")
        query["password"] = form.get("password", "")
        with lock:
            found = stored_file(query, url.path == "/im/thumbnail.php")
        if not isinstance(found, tuple):
            self.send_error(found)
            return
        path, entry = found
        with open(path, "rb") as f:
            out = f.read()
        self.send_response(200)
        self.send_header("Content-Type", entry["type"])
        self.send_header("Content-Length", str(len(out)))
        self.send_header("Content-Disposition", "attachment; filename*=UTF-8''%s"
                         % urllib.parse.quote(query.get("filename") or entry["name"]))
        self.end_headers()
        self.wfile.write(out)

    def do_POST(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path not in (PATH, "/im/thumbnail.php", "/im/download.php"):
            self.send_error(404)
            return
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length)
        params = parse_form(self.headers.get("Content-Type", ""), body)
        if url.path != PATH:
            self.send_stored_file(url, params)
            return
        with lock:
            reply = handle(params)
        # An action may answer with an XML document (a str) instead of a JSON object.
        xml_reply = isinstance(reply, str)
        out = (reply if xml_reply else json.dumps(reply)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/xml; charset=utf-8" if xml_reply else "application/json")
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
