-- Stand-in for the real server's enforcement of the backend's block rules: a chat message to a user who blocks its sender (rule from = sender or "*", type im or all) is dropped.
local json = require "util.json";
local jid_split = require "util.jid".split;

local state_path = module:get_option_string("hkbu_backend_state", "/tmp/hkbu-backend/state.json");

-- The rules as the backend stand-in last saved them (none before its first change).
local function rules()
	local f = io.open(state_path, "r");
	if not f then return {}; end
	local text = f:read("*a");
	f:close();
	local data = json.decode(text or "");
	return data and data.blocklist or {};
end

local function blocked(from, to)
	for _, rule in ipairs(rules()) do
		if rule.to == to and (rule.from == "*" or rule.from == from)
			and (rule.type == "im" or rule.type == "all") then
			return true;
		end
	end
	return false;
end

local function filter(event)
	local stanza = event.stanza;
	local t = stanza.attr.type or "normal";
	if (t ~= "chat" and t ~= "normal") or not stanza:get_child("body") then return; end
	local from_node, from_host = jid_split(stanza.attr.from);
	local to_node = jid_split(stanza.attr.to);
	if not from_node or not to_node or from_host ~= module.host or from_node == to_node then return; end
	if blocked(from_node, to_node) then
		module:log("info", "dropped a message from %s to %s (blocked)", from_node, to_node);
		return true;
	end
end

module:hook("message/bare", filter, 100);
module:hook("message/full", filter, 100);
