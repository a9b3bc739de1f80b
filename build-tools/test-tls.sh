#!/usr/bin/env bash
# Build step for the tests (see pom.xml): a certificate for the host names that the code fixes,
# the test JVM's trust store holding it, and the hosts file that sends those names to 127.0.0.1.
# Usage: test-tls.sh <keytool> <output dir>
set -euo pipefail
keytool=$1
out=$2
names="api.voip-provider.example ac.capture.example"
[ -f "$out/server.p12" ] && exit 0
mkdir -p "$out"
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
"$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=test server" \
    -ext "SAN=${san%,}" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit
"$keytool" -exportcert -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
"$keytool" -importcert -noprompt -alias server -file "$out/server.crt" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass changeit
echo "127.0.0.1 localhost $names" > "$out/hosts"
