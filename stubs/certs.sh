#!/bin/sh
# Stand-in certificates: a self-signed localhost/updates.example cert and a JVM trust store holding it.
set -e
cd "$(dirname "$0")"
[ -f .run/trust.p12 ] && exit 0
mkdir -p .run
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
  -addext subjectAltName=DNS:localhost,DNS:updates.example,IP:127.0.0.1 \
  -keyout .run/key.pem -out .run/cert.pem 2>/dev/null
keytool -importcert -noprompt -alias stubs -file .run/cert.pem \
  -keystore .run/trust.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
