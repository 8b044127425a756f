#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes) and runs
# Debian's aapt once: R.java for the app, support-compat and osmdroid, and the resource package
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
aar=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r"
res=()
for f in "$aar"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.compat:org.osmdroid.library \
  -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
