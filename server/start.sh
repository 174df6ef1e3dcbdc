#!/bin/bash
# Starts the local test server: Prosody (c2s 127.0.0.1:5222, components 127.0.0.1:5347) with
# server/prosody.cfg.lua, users alice/secret and bob/secret on localhost, bridano.com, gmail.com,
# and dnsmasq on 127.0.0.1:5353 answering SRV _xmpp-client._tcp.gmail.com -> 127.0.0.1:5222.
# Idempotent; run from anywhere. Run dir: ${BRIDANO_RUN:-<repo>/.run/server}. Stop: server/stop.sh
set -e

REPO="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
CFG="$REPO/server/prosody.cfg.lua"
export BRIDANO_RUN="${BRIDANO_RUN:-$REPO/.run/server}"
mkdir -p "$BRIDANO_RUN"
export BRIDANO_RUN="$(cd "$BRIDANO_RUN" && pwd)"
RUN="$BRIDANO_RUN"
HOSTS="localhost bridano.com gmail.com"

die() {
	echo "server: $*" >&2
	exit 1
}

alive() {
	[ -s "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null
}

port_open() {
	(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

mkdir -p "$RUN/data" "$RUN/certs"

# on a new server, alice@localhost and bob@localhost start as each other's contacts (the README's
# call between two starts needs them); written in Prosody's own roster storage before it runs
if [ ! -e "$RUN/data/localhost/roster" ]; then
	mkdir -p "$RUN/data/localhost/roster"
	for pair in "alice bob" "bob alice"; do
		set -- $pair
		printf 'return {\n\t[false] = { ["version"] = 1; ["pending"] = {}; };\n\t["%s@localhost"] = { ["name"] = "%s"; ["groups"] = {}; ["subscription"] = "both"; };\n};\n' \
			"$2" "$2" > "$RUN/data/localhost/roster/$1.dat"
	done
fi

# self-signed certificate per host
for h in $HOSTS; do
	if [ ! -s "$RUN/certs/$h.crt" ] || [ ! -s "$RUN/certs/$h.key" ]; then
		openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$h" \
			-addext "subjectAltName=DNS:$h,DNS:*.$h" \
			-keyout "$RUN/certs/$h.key" -out "$RUN/certs/$h.crt" >/dev/null 2>&1 \
			|| die "openssl failed for $h"
		chmod 600 "$RUN/certs/$h.key"
	fi
done

# prosody
if ! alive "$RUN/prosody.pid"; then
	port_open 5222 && die "127.0.0.1:5222 is already taken by another process (system prosody service?)"
	nohup prosody -F --config "$CFG" >"$RUN/prosody.out" 2>&1 </dev/null &
	PID=$!
	for i in $(seq 100); do
		port_open 5222 && break
		kill -0 $PID 2>/dev/null || break
		sleep 0.2
	done
	if ! port_open 5222; then
		kill $PID 2>/dev/null || true
		echo "server: prosody did not come up on 127.0.0.1:5222" >&2
		tail -n 30 "$RUN/prosody.out" "$RUN/prosody.log" >&2 2>/dev/null || true
		exit 1
	fi
	[ -s "$RUN/prosody.pid" ] || echo $PID >"$RUN/prosody.pid"
fi

# users (re-registering an existing user just resets its password)
# (alice and bob on every host; one more pair per group of tests on localhost)
register() {
	out="$(prosodyctl --config "$CFG" register "$1" "$2" secret 2>&1)" \
		|| echo "$out" | grep -qi "exists" \
		|| die "registering $1@$2 failed: $out"
}
for h in $HOSTS; do
	for u in alice bob; do register $u $h; done
done
for u in carol dave erin frank grace heidi ivan judy kim; do register $u localhost; done

# dnsmasq: SRV for gmail.com -> xmpp.gmail.com:5222, xmpp.gmail.com -> 127.0.0.1;
# down.localhost -> port 5299, where nothing listens (a server that is down)
if ! alive "$RUN/dnsmasq.pid"; then
	nohup dnsmasq -k --no-resolv --no-hosts --bind-interfaces --listen-address=127.0.0.1 --port=5353 \
		--pid-file= --log-facility=- \
		--srv-host=_xmpp-client._tcp.gmail.com,xmpp.gmail.com,5222,0,5 \
		--host-record=xmpp.gmail.com,127.0.0.1 \
		--srv-host=_xmpp-client._tcp.down.localhost,xmpp.down.localhost,5299,0,5 \
		--host-record=xmpp.down.localhost,127.0.0.1 \
		>"$RUN/dnsmasq.log" 2>&1 </dev/null &
	PID=$!
	sleep 0.5
	if ! kill -0 $PID 2>/dev/null; then
		echo "server: dnsmasq did not start" >&2
		tail -n 30 "$RUN/dnsmasq.log" >&2
		exit 1
	fi
	echo $PID >"$RUN/dnsmasq.pid"
fi

echo "server: up"
