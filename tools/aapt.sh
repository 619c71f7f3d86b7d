#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar, puts their classes beside the app's,
# and has Debian's aapt make R (for the app and for each library package) and the resource package.
# Usage: tools/aapt.sh <project dir>
set -euo pipefail
cd "$1"
out=target
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
mkdir -p $out/classes $out/test-classes/com/android/tools $out/generated-sources/r
for aar in $out/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case $(basename "$aar") in
        # Test libraries that Robolectric brings: their classes go on the test class path only.
        monitor-*|espresso-*) unzip -qo "$dir/classes.jar" -d $out/test-classes; continue ;;
    esac
    unzip -qo "$dir/classes.jar" -d $out/classes
    if [ -d "$dir/res" ]; then
        # aapt rejects <id name="..."/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -J $out/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
    -I $framework -F $out/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=no.dorrivex.battery.app.v2
PROPS
