#!/bin/sh
# Does what an APK build does with the AARs that Maven copied to target/aar:
# their jars go into target/classes, R.java for the app and each library
# package into target/gen, and the resources into target/resources.apk,
# which Robolectric loads through com/android/tools/test_config.properties.
set -eu
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/gen" "$T/test-classes/com/android/tools"
res=""; pkgs=""
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] || [ -d "$d/res" ] || continue
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
  -J "$T/gen" --extra-packages "${pkgs#:}" -F "$T/resources.apk" 2>"$T/aapt.log" \
  || { cat "$T/aapt.log"; exit 1; }
echo "android_resource_apk=$T/resources.apk" > "$T/test-classes/com/android/tools/test_config.properties"
