-- Stand-in for the real server's message acknowledgement: every chat/groupchat message a client sends is answered with a receipt from serverAck@<host>.
local st = require "util.stanza";
local new_id = require "util.id".medium;

local receipts = "urn:xmpp:receipts";
local ack_from = "serverAck@" .. module.host;

local function wants_ack(stanza)
	local t = stanza.attr.type;
	if (t ~= "chat" and t ~= "groupchat") or not stanza.attr.id then return false; end
	if stanza:get_child("received", receipts) then return false; end
	for _, tag in ipairs(stanza.tags) do
		if tag.name == "body" or tag.attr.xmlns ~= receipts then
			return true;
		end
	end
	return false;
end

local function ack(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or not origin.full_jid or not wants_ack(stanza) then return; end
	origin.send(st.message({ from = ack_from, to = origin.full_jid, id = new_id() })
		:tag("received", { xmlns = receipts, id = stanza.attr.id }):up());
end

-- pre-message/* fire on the sender's host for every stanza a local client sends, whatever the address (users or conference rooms).
module:hook("pre-message/bare", ack, -100);
module:hook("pre-message/full", ack, -100);
module:hook("pre-message/host", ack, -100);
