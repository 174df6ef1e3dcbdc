-- Stand-in for the maker's password-recovery service (the real one is not available here).
-- Answers, before authentication, <query xmlns='urn:bridano:password-recovery'/>:
--   get -> result holding a jabber:x:data form with one field "username";
--   set -> result when the given user exists on this host, else <item-not-found/> "Unknown user".
-- It sends no mail; it only answers.

local st = require "util.stanza";
local usermanager = require "core.usermanager";
local nodeprep = require "util.encodings".stringprep.nodeprep;

local xmlns_recovery = "urn:bridano:password-recovery";

module:hook("stanza/iq/"..xmlns_recovery..":query", function(event)
	local session, stanza = event.origin, event.stanza;

	if session.type ~= "c2s_unauthed" then
		session.send(st.error_reply(stanza, "cancel", "service-unavailable"));
		return true;
	end

	if stanza.attr.type == "get" then
		session.send(st.reply(stanza)
			:tag("query", { xmlns = xmlns_recovery })
				:tag("x", { xmlns = "jabber:x:data", type = "form" })
					:text_tag("title", "Password recovery")
					:text_tag("instructions", "Enter your username")
					:tag("field", { type = "text-single", var = "username", label = "Username" })
						:tag("required"):up()
					:up()
				:up()
			:up());
		return true;
	end

	-- set: the submitted form
	local value;
	local form = stanza.tags[1]:get_child("x", "jabber:x:data");
	if form then
		for field in form:childtags("field") do
			if field.attr.var == "username" then
				value = field:get_child_text("value");
			end
		end
	end

	value = value and value:match("^%s*(.-)%s*$") or "";
	local username = nodeprep(value);
	if username and username ~= "" and usermanager.user_exists(username, module.host) then
		module:log("info", "Password recovery requested for %s@%s", username, module.host);
		session.send(st.reply(stanza));
	else
		session.send(st.error_reply(stanza, "cancel", "item-not-found", "Unknown user"));
	end
	return true;
end);
