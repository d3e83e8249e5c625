#!/bin/sh
# Unpacks the AARs that Maven lists (classes onto the class path, res for aapt), then makes R and the
# resource package with Debian's aapt and tells Robolectric where they are.
set -e
T=target
rm -rf $T/aar $T/r && mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools
res="" pkgs=""
for a in $(tr ':' ' ' < $T/aars.txt); do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $T/classes; done
    [ -d "$d/res" ] || continue
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' {} +
    res="$res -S $d/res"
    [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/r --custom-package com.mediacloud.app.newsmodule \
    --extra-packages "${pkgs#:}" -F $T/app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/app.apk" "$PWD/src/main/AndroidManifest.xml" \
    > $T/test-classes/com/android/tools/test_config.properties
