#!/usr/bin/env bash
# Stand-in of the signage backend: installs server.js's packages and makes, in <dir>, what lets the
# app's JVM reach it on this machine: a hosts file (jdk.net.hosts.file) that maps the backend's
# host names to 127.0.0.1, a self-signed certificate for them and a truststore (password changeit).
# Usage: setup.sh <dir>
set -euo pipefail
dir=$1
names="api.staging.vistaplayer.example ws.staging.vistaplayer.example"
[ -d "$(dirname "$0")/node_modules" ] || npm ci --silent --prefix "$(dirname "$0")"
mkdir -p "$dir/data/files"
echo "127.0.0.1 localhost $names $(hostname)" > "$dir/hosts"
[ -f "$dir/truststore.p12" ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=${names%% *}" \
  -addext "subjectAltName=DNS:${names/ /,DNS:}" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias backend -file "$dir/cert.pem" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
