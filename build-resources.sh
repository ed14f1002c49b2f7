#!/usr/bin/env bash
# Build step that pom.xml runs before compiling: unpacks the AAR dependencies (their classes into
# target/classes), has Debian's aapt make R for the app and every library, and the resources apk
# with the test_config.properties that Robolectric reads.
set -euo pipefail
T=target
mkdir -p $T/classes $T/aar-x $T/generated-sources/r $T/test-config/com/android/tools
res=(); pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  case "$aar" in *support-compat-*) continue;; esac
  if [ -d "$d/res" ]; then
    # aapt 1 refuses a format on an android: attribute inside a declare-styleable.
    [ -f "$d/res/values/values.xml" ] && sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$d/res/values/values.xml"
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
cat > $T/test-config/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.gallarex.skinbts
CONF
