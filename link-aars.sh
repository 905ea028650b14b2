#!/bin/bash
# Run by the pom: unpacks the AARs in target/aar, links all resources with Debian's aapt
# into R classes and target/resources.ap_, and points Robolectric at them.
set -e
cd target
mkdir -p aar-x classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar) dir=aar-x/$name
  unzip -qo "$aar" -d "$dir"
  case $name in monitor|espresso-idling-resource) out=test-classes ;; *) out=classes ;; esac
  unzip -qo "$dir/classes.jar" -d "$out"
  res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=lanvevan.com.desktoptvremote\n' \
  "$PWD/resources.ap_" "$(cd .. && pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
