#!/usr/bin/env bash
# Android build step that Maven runs before compiling (pom.xml, generate-sources): Maven puts no AAR on a
# class path, so this unpacks the AARs that target/aar holds, puts their classes in target/classes,
# compiles their resources and the app's with Debian's aapt2, links them with the app's manifest against
# framework-res.apk into target/resources.ap_, writes the R classes of the app and of every library
# package, and tells Robolectric (binary resource mode) where the linked resources are.
set -euo pipefail
out=$1
root=$(pwd)
apk=$out/resources.ap_
props=$out/test-classes/com/android/tools/test_config.properties
newer=$(find pom.xml build src/main/AndroidManifest.xml src/main/res -newer "$apk" 2>/dev/null | head -1 || true)
if [ -f "$apk" ] && [ -f "$props" ] && [ -z "$newer" ]; then
  exit 0
fi
work=$out/aar-unpacked
flat=$out/aar-flat
gen=$out/generated-sources/r
rm -rf "$work" "$flat" "$gen"
mkdir -p "$work" "$flat" "$gen" "$out/classes" "$(dirname "$props")"
packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # androidx.core declares android:lStar (API 31), which the API-29 framework-res.apk lacks.
    if [ -f "$dir/res/values/values.xml" ]; then sed -i '/name="android:lStar"/d' "$dir/res/values/values.xml"; fi
    aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
links=()
for zip in "$flat"/*.zip; do links+=(-R "$zip"); done
if [ -d src/main/res ]; then
  aapt2 compile --dir src/main/res -o "$flat/app.res"
  links+=(-R "$flat/app.res")
fi
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" --java "$gen" --extra-packages "$extra" -o "$apk"
cat > "$props" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=dev.spawn.android
PROPS
