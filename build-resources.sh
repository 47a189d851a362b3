#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, and has
# Debian's aapt compile Capacitor's and the AARs' resources with the manifest and assets into
# target/app.apk (read by Robolectric) and the libraries' R classes (the committed app R stays).
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aars; mkdir -p $t/aars $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res="-S $cap/res"; pkgs=""
for f in $t/aar/*.aar; do
  d=$t/aars/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt 1 reads <id> only as <item type="id"> and knows no API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
  fi
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" \
  -M src/main/AndroidManifest.xml $res -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.apk
echo "android_resource_apk=$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
