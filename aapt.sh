#!/bin/bash
# Makes R.java and the resource package that Robolectric loads, with Debian's aapt.
set -e
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p target/generated-sources/r target/generated-test-resources/com/android/tools
aapt package -f -m --auto-add-overlay --custom-package io.dcloud -J target/generated-sources/r \
	-M AndroidManifest.xml -S res -I "$FRAMEWORK" -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_custom_package=io.dcloud\n' "$PWD/target/resources.ap_" \
	> target/generated-test-resources/com/android/tools/test_config.properties
