#!/bin/sh
# Builds the app's resources with Debian's aapt2: R classes (for the app and, with the same ids, for every
# library package) and the resource APK that Robolectric loads (named in test_config.properties).
# Usage: sh android-res.sh BUILD_DIR FRAMEWORK_APK
set -e
out=$1
framework=$2
libs=$out/aar-res
mkdir -p "$libs" "$out/flat" "$out/generated-sources/r" "$out/classes/com/android/tools"
set --
packages=
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$libs/$name
  if [ ! -f "$dir/AndroidManifest.xml" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar" 'res/*' AndroidManifest.xml 2>/dev/null || true)
  fi
  if [ -d "$dir/res" ]; then
    [ -f "$out/flat/$name.zip" ] || aapt2 compile --legacy --dir "$dir/res" -o "$out/flat/$name.zip"
    set -- "$@" -R "$out/flat/$name.zip"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages${packages:+:}$package"
done
rm -f "$out/flat/app.zip"
aapt2 compile --legacy --dir src/main/res -o "$out/flat/app.zip"
aapt2 link --auto-add-overlay --no-version-vectors -I "$framework" --manifest src/main/AndroidManifest.xml \
  "$@" -R "$out/flat/app.zip" --java "$out/generated-sources/r" --extra-packages "$packages" \
  -o "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.veldator.android
PROPS
