#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, res for linking), then has
# Debian's aapt compile the app's and the AARs' resources: R for the app and each library
# package, and the resource package and config that Robolectric loads.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t="$top/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$t/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$t/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -A "$top/src/main/assets" -I "$framework" \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.dorredor.lapptech.player
PROPS
