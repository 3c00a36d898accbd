#!/bin/sh
# Packs the manifest, res/ and assets (with Cordova's cordova.js from node_modules) with Debian's aapt
# into the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
OUT="${1:-target}"
rm -rf "$OUT/assets"
mkdir -p "$OUT/aapt" "$OUT/assets"
cp -r src/main/assets/. "$OUT/assets/"
cp node_modules/cordova-android/framework/assets/www/cordova.js "$OUT/assets/www/"
exec aapt package -f \
  -M src/main/AndroidManifest.xml -S src/main/res -A "$OUT/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$OUT/aapt/resources.ap_"
