#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the aars, compiles
# src/main/res with the aars' resources into R.java and a resources apk for
# Robolectric, and makes the stand-in server's certificate and trust store.
# Usage: build/android.sh <target dir> <framework-res.apk>
set -euo pipefail
T=$1; FW=$2
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
unpack() { # aar folder, where its classes go
  for a in "$T/aars/$1"/*.aar; do
    [ -e "$a" ] || continue
    d="$T/aar/$(basename "$a" .aar)"
    if [ ! -e "$d/.done" ]; then
      unzip -qo "$a" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
      done
      touch "$d/.done"
    fi
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"
args=(); pkgs=ru.evlarix.evlarix
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${args[@]}" -A src/main/assets --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
S="$T/standin"
if [ ! -f "$S/trust.p12" ]; then
  mkdir -p "$S"
  hosts=$(awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' stubs/hosts | sed 's/,$//')
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$hosts" -keystore "$S/server.p12" -storetype PKCS12 -storepass standin -keypass standin
  keytool -exportcert -alias standin -keystore "$S/server.p12" -storepass standin -file "$S/standin.cer"
  keytool -importcert -noprompt -alias standin -file "$S/standin.cer" -keystore "$S/trust.p12" \
    -storetype PKCS12 -storepass standin
fi
