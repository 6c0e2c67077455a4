#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build dir>/aars, puts their classes where the compilers and the
# tests see them, and runs Debian's aapt over src/main/res and the AARs' res: R classes for the app, the
# chat packages and each AAR package (androidx.cardview's R is committed), the resources .ap_, and the
# test_config.properties that points Robolectric at them.
# Usage: android-resources.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
manifest=${MANIFEST:-$root/src/main/AndroidManifest.xml}
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/generated-test-resources/com/android/tools" "$out/assets"

packages=ru.weldalix.chat.chatsdk:ru.weldalix.chatapi
resdirs=()
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 refuses <id name="x"/> in values files
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        fi
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$out/classes"
        fi
        touch "$dir/.done"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ] && [ "$package" != androidx.cardview ]; then
        packages=$packages:$package
    fi
    if [ -d "$dir/res" ]; then
        resdirs+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay -M "$manifest" -S "$root/src/main/res" "${resdirs[@]}" \
    -I "$framework" -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"
# the committed androidx.cardview.R stands in for a generated one
rm -f "$out/generated-sources/r/androidx/cardview/R.java"

cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$manifest
android_merged_assets=$out/assets
android_custom_package=ru.evrevex.mlk_mm
PROPS
