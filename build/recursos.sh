#!/usr/bin/env bash
# Builds what Gradle's Android plugin would: unpacks the AARs that Maven copied into target/aar
# (their classes join target/classes, the test ones target/test-classes), merges the assets and
# compiles the resources with Debian's aapt into target/aapt/app.ap_ and the R classes of Capacitor
# and of the AARs into target/generated-sources/aapt. The app's own R.java is the committed one;
# res/values/public.xml keeps aapt's ids equal to it.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar/x" "$t/assets" "$t/generated-sources/aapt" "$t/aapt"
mkdir -p "$t/aar/x" "$t/assets" "$t/generated-sources/aapt" "$t/aapt" "$t/classes" "$t/test-classes"

res=() paquets=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  x="$t/aar/x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$x"
  case "$aar" in */test/*) classes="$t/test-classes" ;; *) classes="$t/classes" ;; esac
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
  done
  [ -d "$x/assets" ] && cp -r "$x/assets/." "$t/assets/"
  case "$aar" in */test/*) continue ;; esac
  if [ -d "$x/res" ]; then
    # aapt v1 reads no <id name="x"/>, and framework-res (API 29) has no android:lStar.
    find "$x/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar="[^"]*"##g' {} +
    res+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    paquets+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done

cp -r "$cap/assets/." "$t/assets/"
cp -r src/main/assets/. "$t/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res[@]}" \
  -A "$t/assets" \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${paquets[*]}")" \
  -J "$t/generated-sources/aapt" -F "$t/aapt/app.ap_"
