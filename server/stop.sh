#!/bin/bash
# Stops what server/start.sh started (prosody and dnsmasq), by their pid files in the run dir.

REPO="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
RUN="${BRIDANO_RUN:-$REPO/.run/server}"

for name in prosody dnsmasq; do
	f="$RUN/$name.pid"
	[ -s "$f" ] || continue
	pid="$(cat "$f")"
	if kill "$pid" 2>/dev/null; then
		for i in $(seq 50); do
			kill -0 "$pid" 2>/dev/null || break
			sleep 0.1
		done
		kill -9 "$pid" 2>/dev/null
	fi
	rm -f "$f"
done

echo "server: down"
