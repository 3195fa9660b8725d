#!/usr/bin/env bash
# Unpacks each AAR that target/aars holds: its classes go to target/classes, and its res joins the
# app's in one aapt run that makes R (target/generated-sources/r) and target/resources.ap_, which
# Robolectric reads through test_config.properties. $1 is the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $(ls $t/aars/*.aar | sort); do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 takes no <id name="..."/> in values.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -A src/main/assets \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra" -S src/main/res "${res[@]}"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalvovik.hipertrack
PROPS
