#!/usr/bin/env bash
# Compiles res/ and the manifest with Debian's aapt into the resource APK that Robolectric loads,
# with the Leaflet assets taken from the npm package leaflet. Run by Maven (generate-resources).
set -e
cd "$(dirname "$0")/.."
out=target/android; mkdir -p "$out/assets" "$out/com/android/tools" "$out/gen"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
if [ ! -f "$out/assets/leaflet.js" ]; then
  tmp=$(mktemp -d); (cd "$tmp" && npm pack -q leaflet@1.9.4 >/dev/null && tar xzf leaflet-1.9.4.tgz)
  cp "$tmp/package/dist/leaflet.js" "$tmp/package/dist/leaflet.css" "$out/assets/"; rm -rf "$tmp"
fi
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/gen" -F "$out/resources.ap_"
cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.ixrizo.app
PROPS
