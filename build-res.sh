#!/bin/bash
# Links the app's res and assets with the support library AARs' res through Debian's aapt,
# giving R sources and the resource apk that Robolectric loads.
set -e
T=target
rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
pkgs=""; sres=""
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename $a .aar); d=$T/aar-x/$n; mkdir -p $d; unzip -q -o $a -d $d
  case $a in $T/aar-test/*) out=$T/test-classes;; *) out=$T/classes;; esac
  unzip -q -o $d/classes.jar -d $out -x 'META-INF/*' || [ $? -eq 11 ]
  case $a in $T/aar-test/*) continue;; esac
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
  [ -d $d/res ] && sres="$sres -S $d/res"
done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
FW=$(dpkg -L android-framework-res | grep 'framework-res.apk$')
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $sres \
  -I "$FW" --auto-add-overlay --extra-packages ${pkgs#:} $ASSETS -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.elravia.new_music_marwa_loud
P
