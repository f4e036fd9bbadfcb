#!/bin/sh
# Puts the AARs' classes on the class path and makes R with Debian's aapt (run by Maven in generate-sources).
set -e
cd "$(dirname "$0")"
T=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
unpack() { # $1 = folder of AARs, $2 = where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$T/aar-unpacked/$name
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$2" && jar xf "$dir/classes.jar")
        if [ "$2" = "$T/classes" ]; then
            [ -d "$dir/res" ] && RES="$RES -S $dir/res"
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ -n "$pkg" ] && PKGS="$PKGS${PKGS:+:}$pkg"
        fi
    done
    return 0
}
RES=""; PKGS=""
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    --extra-packages "$PKGS" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ $ASSETS
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=com.mideno.mideno
PROPS
