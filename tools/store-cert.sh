#!/bin/bash
# Makes the store stand-in's TLS certificate and the hosts file that points the store's host
# names at this machine. Output in target/storeserver:
#   keystore.p12   (server key + certificate, password "storepass")
#   truststore.p12 (the certificate, trusted by the test JVM through javax.net.ssl.trustStore)
#   hosts          (jdk.net.hosts.file: shop.example, recommend.shop.example -> a loopback address)
# The loopback address is taken from the project path, so that builds of several checkouts on
# one machine do not bind the same address and port.
set -e
BASEDIR="${1:-$(cd "$(dirname "$0")/.." && pwd)}"
OUT="$BASEDIR/target/storeserver"
mkdir -p "$OUT"
if [ -s "$OUT/truststore.p12" ] && [ -s "$OUT/hosts" ]; then
  exit 0
fi
H=$(printf '%s' "$BASEDIR" | cksum | cut -d' ' -f1)
IP="127.$(( (H / 65536) % 250 + 1 )).$(( (H / 256) % 256 )).$(( H % 250 + 2 ))"
rm -f "$OUT/keystore.p12" "$OUT/truststore.p12" "$OUT/store.crt"
keytool -genkeypair -alias store -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=shop.example" -ext "SAN=DNS:shop.example,DNS:*.shop.example,DNS:recommend.shop.example" \
  -storetype PKCS12 -keystore "$OUT/keystore.p12" -storepass storepass -keypass storepass >/dev/null 2>&1
keytool -exportcert -alias store -keystore "$OUT/keystore.p12" -storepass storepass -rfc -file "$OUT/store.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias store -file "$OUT/store.crt" -storetype PKCS12 \
  -keystore "$OUT/truststore.p12" -storepass storepass >/dev/null 2>&1
printf '127.0.0.1 localhost\n%s shop.example recommend.shop.example\n' "$IP" > "$OUT/hosts"
