#!/usr/bin/env bash
# Makes the suite stand-in's certificate for suite.example, a trust store that holds it for the app's
# JVM, and the hosts file that resolves suite.example to this machine, all under target/suite.
set -euo pipefail
cd "$(dirname "$0")/.."
d=target/suite
mkdir -p "$d"
echo "127.0.0.1 suite.example" > "$d/hosts"
[ -f "$d/trust.p12" ] && exit 0
keytool -genkeypair -alias suite -keyalg RSA -keysize 2048 -dname CN=suite.example -ext SAN=dns:suite.example \
    -validity 3650 -storetype PKCS12 -keystore "$d/suite.p12" -storepass changeit -noprompt
keytool -exportcert -alias suite -keystore "$d/suite.p12" -storepass changeit -file "$d/suite.cer"
keytool -importcert -alias suite -file "$d/suite.cer" -storetype PKCS12 -keystore "$d/trust.p12" -storepass changeit -noprompt
