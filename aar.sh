#!/bin/sh
# Run by Maven (generate-sources) after dependency:copy-dependencies has put every AAR in target/aar/.
# 1. each AAR's classes.jar (and libs/*.jar) -> target/classes, so they are on the class paths
# 2. aapt: the app's res plus every AAR's res -> target/resources.ap_, and R.java for the app and
#    for each library package whose classes refer to their own R
# 3. Robolectric's build-system config on the test class path
set -e
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=""; PKGS=""
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if unzip -p "$d/classes.jar" | grep -aqF "$(echo "$pkg" | tr . /)/R\$"; then PKGS="$PKGS:$pkg"; fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
EOP
