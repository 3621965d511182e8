#!/bin/bash
# Puts the classes of every AAR that the pom copied out into target/classes, and runs aapt once over the
# app's and the AARs' resources, which writes R for the app and for each library package that has one.
set -e
t=target
gen=$t/generated-sources/r
rm -rf $t/aar $gen
mkdir -p $gen $t/aar $t/classes
res=()
packages=()
for aar in $t/aar-deps/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
