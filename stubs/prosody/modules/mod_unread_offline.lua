-- Stand-in for the real server's offline delivery: offline messages carry <unread xmlns='http://www.welsanor.com/im'><timestamp>ms</timestamp><withTone>1</withTone></unread> instead of a <delay/> stamp (the app reads them as the element's child values).
local offline_messages = module:open_store("offline", "archive"); -- the store mod_offline fills

-- Runs before mod_offline's own delivery (priority -1) and replaces it: same stored messages, but
-- where mod_offline would add <delay xmlns='urn:xmpp:delay' stamp='when'/>, this adds <unread> with the time in ms.
module:hook("message/offline/broadcast", function(event)
	local origin = event.origin;
	local data = offline_messages:find(origin.username);
	if not data then return true; end
	for _, stanza, when in data do
		stanza:maptags(function(tag)
			if tag.name == "delay" and tag.attr.xmlns == "urn:xmpp:delay" then return nil; end
			return tag;
		end);
		stanza:tag("unread", { xmlns = "http://www.welsanor.com/im" })
			:text_tag("timestamp", string.format("%d", math.floor(when * 1000)))
			:text_tag("withTone", "1"):up();
		origin.send(stanza);
	end
	offline_messages:delete(origin.username);
	module:log("debug", "Delivered offline messages to %s with <unread/>", origin.full_jid);
	return true;
end, 0);
