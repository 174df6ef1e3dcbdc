-- Prosody 0.12 config for the local test server (loopback only), started by server/start.sh:
--   prosody -F --config <repo>/server/prosody.cfg.lua
-- Everything the server writes (pid, data, log) goes under the run dir $BRIDANO_RUN
-- (default <repo>/.run/server); certificates are made there by start.sh.

local repo = CFG_CONFIGDIR.."/..";
if repo:sub(1, 1) ~= "/" then repo = require "lfs".currentdir().."/"..repo; end
local run = os.getenv("BRIDANO_RUN") or (repo.."/.run/server");

-- started as root in CI containers; keeps prosody/prosodyctl from switching to the "prosody" user
run_as_root = true;

pidfile = run.."/prosody.pid";
data_path = run.."/data";
installer_plugin_path = run.."/custom_plugins";
certificates = run.."/certs";
plugin_paths = { os.getenv("BRIDANO_STUBS_PROSODY") or (repo.."/stubs/prosody") };

log = {
	{ levels = { min = "debug" }, to = "file", filename = run.."/prosody.log" };
	{ levels = { min = "error" }, to = "file", filename = run.."/prosody.err" };
};

admins = { };

-- loopback only: c2s and components, no s2s, no http
interfaces = { "127.0.0.1" };
local_interfaces = { "127.0.0.1" };
c2s_ports = { 5222 };
c2s_interfaces = { "127.0.0.1" };
component_ports = { 5347 };
component_interfaces = { "127.0.0.1" };
legacy_ssl_ports = { };

modules_enabled = {
	"roster";
	"saslauth";
	"tls";
	"disco";
	"vcard"; -- vcard-temp get/set, own and others'
	"private";
	"version";
	"uptime"; -- ad-hoc command "Get uptime" (permission "any")
	"time";
	"ping";
	"lastactivity";
	"register";
	"adhoc";
	"presence";
	"message";
	"iq";
	"offline";
};
modules_disabled = { "s2s"; "s2s_auth_certs"; "dialback" };

authentication = "internal_hashed";
storage = "internal";

c2s_require_encryption = false;
s2s_require_encryption = false;
allow_unencrypted_plain_auth = true;

allow_registration = true;
min_seconds_between_registrations = 0;

VirtualHost "localhost"
	ssl = { certificate = run.."/certs/localhost.crt"; key = run.."/certs/localhost.key" };
	admins = { "grace@localhost" }; -- the admin commands of mod_admin_adhoc (forms with sessions)
	modules_enabled = { "command_items"; "admin_adhoc" };

VirtualHost "bridano.com"
	ssl = { certificate = run.."/certs/bridano.com.crt"; key = run.."/certs/bridano.com.key" };
	modules_enabled = { "password_recovery" };

VirtualHost "gmail.com"
	ssl = { certificate = run.."/certs/gmail.com.crt"; key = run.."/certs/gmail.com.key" };

-- stand-in for the maker's services directory (the app's "Credits & services"): its disco items
-- are the services that this server offers
VirtualHost "services.example"
	modules_disabled = { "register" };
	disco_items = { { "conference.localhost", "Chat rooms" } };

Component "conference.localhost" "muc"
	restrict_room_creation = false;
	muc_room_locking = false;

-- external components for the gateway stand-in
Component "telnobex.com"
	component_secret = "secret";

Component "gateway.example"
	component_secret = "secret";
