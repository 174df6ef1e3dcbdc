-- Part of the local test server, not of the app: makes this Prosody present its ad-hoc commands
-- the way the servers the app was written for do. The server's item list gets an entry for the
-- command list, and a command's own node answers with an empty item list (Prosody answers
-- item-not-found there), so the app's service discovery reaches a command and executes it.
local commands_ns = "http://jabber.org/protocol/commands";

module:hook("host-disco-items", function (event)
	event.reply:tag("item", { jid = module.host, node = commands_ns, name = "Commands" }):up();
end);

module:hook("host-disco-items-node", function (event)
	for _, command in ipairs(module:get_host_items("adhoc-provider")) do
		if command.node == event.node then
			event.exists = true;
		end
	end
end);
