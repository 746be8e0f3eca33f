#!/usr/bin/env bash
# Links the app's resources with those of Capacitor and the AARs into one resource APK
# (target/alvora.apk) with Debian's aapt, generates the libraries' R classes, merges the assets,
# and unpacks the AARs' classes onto the class path. Run by Maven in generate-sources.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/assets

unpack() { # unpack each AAR in $1 into a folder beside it, and its classes into $2
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    unzip -qo "$aar" -d "${aar%.aar}"
    [ -f "${aar%.aar}/classes.jar" ] && unzip -qo "${aar%.aar}/classes.jar" -d "$2"
  done
  return 0
}
unpack $t/aar $t/classes
unpack $t/test-aar $t/test-classes

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in $t/aar/*/; do
  [ -d "$aar/res" ] || continue
  # aapt 1 knows no <id name="…"/> tag: write it the older way.
  find "$aar/res" -path '*/values*' -name '*.xml' \
    -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$aar/res")
  if [ -s "$aar/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  fi
done

cp -r src/main/assets/. "$capacitor/assets/." $t/assets/

# The app's R is the hand-written com.alvora.app.R; public.xml pins its ids.
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" \
  -F $t/alvora.apk \
  -m -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android \
  --extra-packages "${packages#com.getcapacitor.android:}"
