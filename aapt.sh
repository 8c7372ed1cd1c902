#!/bin/bash
# Run by Maven (generate-sources): unpacks the support AARs and compiles res/ with Debian's aapt.
# androidx.test classes go to target/androidx-test (on the test class path, outside surefire's scan).
# Writes R for the app and for each library package, the resource apk and the config Robolectric reads.
set -e
cd "$(dirname "$0")"
RES=""; PACKAGES=""
mkdir -p target/classes target/androidx-test target/aar
for f in target/support/*; do
  name=$(basename "$f"); name=${name%.*}
  case "$f" in
    */androidx.test.*.aar) unzip -qo "$f" classes.jar -d target/aar/$name; unzip -qo target/aar/$name/classes.jar -d target/androidx-test -x 'META-INF/*' ;;
    *.aar) rm -rf target/aar/$name; unzip -qo "$f" -d target/aar/$name; unzip -qo target/aar/$name/classes.jar -d target/classes -x 'META-INF/*' || [ $? = 11 ]
      if [ -d target/aar/$name/res ] && [ -n "$(ls -A target/aar/$name/res)" ]; then RES="$RES -S target/aar/$name/res"; PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/$name/AndroidManifest.xml)"; fi ;;
    *.jar) unzip -qo "$f" -d target/classes -x 'META-INF/*' || [ $? = 11 ] ;;
  esac
done
ASSETS=""
if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "${PACKAGES#:}" -J target/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lantavel.rihanna\n' \
    "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
