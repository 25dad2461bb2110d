#!/usr/bin/env bash
# Lays out what the archive server stand-in serves (its own files plus the app's bundled catalog
# files) in <folder>/OldTimeRadio/Downloads, and makes its certificate for radio-archive.example
# with a trust store holding it, once.
set -euo pipefail
dir=$1 keystore=$2 truststore=$3 password=radio-archive
here=$(dirname "$0")
rm -rf "$dir" && mkdir -p "$dir/OldTimeRadio/Downloads"
cp -r "$here/files/." "$here"/../../src/main/assets/*.xml "$dir/OldTimeRadio/Downloads/"
if [ ! -f "$truststore" ]; then
  rm -f "$keystore"
  keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass $password -alias radio-archive \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=radio-archive.example -ext SAN=dns:radio-archive.example
  keytool -exportcert -keystore "$keystore" -storepass $password -alias radio-archive -file "$keystore.cer"
  keytool -importcert -noprompt -keystore "$truststore" -storetype PKCS12 -storepass $password \
    -alias radio-archive -file "$keystore.cer"
fi
