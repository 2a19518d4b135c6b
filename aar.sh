#!/bin/bash
# Unpacks the AAR dependencies (copied by the dependency plugin): classes onto the class path, res/ to aapt,
# then builds R and resources.ap_ and writes Robolectric's test_config.properties.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
S=""; P=""
# unzip exits 11 when a jar has no META-INF to leave out
x() { unzip -qo "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename ${a%.aar})
  if [ ! -d $d ]; then mkdir -p $d; unzip -qo $a -d $d; fi
  [ -f $d/classes.jar ] && x $d/classes.jar $T/classes
  for j in $d/libs/*.jar; do [ -f $j ] && x $j $T/classes; done
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
for a in $T/aar-test/*.aar; do
  [ -f $T/aar/$(basename $a) ] && continue
  d=$T/aar-x/test-$(basename ${a%.aar}); mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && x $d/classes.jar $T/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages ${P#:} -F $T/resources.ap_ -A src/main/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=eu.friendstv.android.mobile
P
