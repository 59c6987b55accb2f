-- Stand-in XMPP server config (Prosody 0.12) for the app's tests; stubs/start-hosts.sh fills in @RUN_DIR@ and writes the final copy to the runtime folder.
daemonize = true
pidfile = "@RUN_DIR@/prosody.pid"
data_path = "@RUN_DIR@/data"
plugin_paths = { "@RUN_DIR@/modules" }
log = { info = "@RUN_DIR@/prosody.log"; error = "@RUN_DIR@/prosody.err" }
prosodyctl_service_warnings = false

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = false

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"private";
	"vcard"; -- vcard-temp
	"ping";
	"offline";
	"posix";
	"server_ack"; -- stubs/prosody/modules/mod_server_ack.lua
	"unread_offline"; -- stubs/prosody/modules/mod_unread_offline.lua
}
modules_disabled = { "s2s"; "register" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	restrict_room_creation = false
	-- Groups outlive their last online member (their members are kept by the backend).
	muc_room_default_persistent = true
	muc_room_locking = false
