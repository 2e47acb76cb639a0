#!/usr/bin/env bash
# Compiles every AAR's res/ and src/main/res with Debian's aapt2, links them into the resource
# package and the R classes, unpacks each AAR's classes.jar onto the class path, and writes the
# test_config.properties through which Robolectric finds the linked resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/generated-sources/r" "$t/res-flat/app.zip"
mkdir -p "$t/res-flat" "$t/res-src" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
for f in "$t"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d "$t/aar/$n" ] && continue
  mkdir -p "$t/aar/$n" && unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml -d "$t/aar/$n" 2>/dev/null || true
done
pkgs=()
flats=()
for d in "$t"/aar/*/; do
  name=$(basename "$d")
  [ -f "$d/classes.jar" ] && [ ! -f "$d/.unpacked" ] && unzip -qo "$d/classes.jar" -d "$t/classes" >/dev/null && touch "$d/.unpacked"
  # the old support library is there for Glide 3's class checks only
  case "$name" in com.android.support.*|android.arch.*) continue ;; esac
  [ -d "$d/res" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  flats+=(-R "$t/res-flat/$name.zip")
  [ -f "$t/res-flat/$name.zip" ] && continue
  rm -rf "$t/res-src/$name"; cp -r "$d/res" "$t/res-src/$name"
  # Debian's framework knows no android:lStar; a local attr keeps the same R field name
  { grep -rl 'android:lStar' "$t/res-src/$name" || true; } | while read -r f; do
    sed -i 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/; s/<attr name="android:lStar" \/>/<attr format="float" name="android_lStar"\/>/' "$f"
  done
  aapt2 compile --dir "$t/res-src/$name" -o "$t/res-flat/$name.zip"
done
aapt2 compile --dir "$base/src/main/res" -o "$t/res-flat/app.zip"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${flats[@]}" -R "$t/res-flat/app.zip" --extra-packages "$extra" \
  --java "$t/generated-sources/r" -o "$t/resources.ap_"
mkdir -p "$base/src/main/assets"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=jp.co.valvario.rbcapp
PROPS
