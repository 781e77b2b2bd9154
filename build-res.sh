#!/bin/bash
# Unpacks the AARs onto the class path and makes R with Debian's aapt (see README).
set -e
top=$PWD
cd target/aar
for f in *.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d ../classes; fi
done
find . -path '*/res/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/; s/android:lStar/android_lStar/g' {} +
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | sort -u | paste -sd:)
res=$(for r in */res; do echo "-S $r"; done)
mkdir -p ../r
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" $res \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk -J ../r -F ../app.ap_
javac -nowarn -d ../classes $(find ../r -name '*.java')
