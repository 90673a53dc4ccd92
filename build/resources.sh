#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that copy-dependencies
# left in target/aar, puts their classes on the class paths and makes R and resources.ap_ with
# Debian's aapt (packages aapt and android-framework-res).
set -euo pipefail
base=$1
target=$2
aar=$target/aar
rm -rf "$aar/x"
for kind in app test; do
    out=$target/classes
    [ "$kind" = test ] && out=$target/test-classes
    mkdir -p "$out"
    for f in "$aar/$kind"/*.aar; do
        [ -e "$f" ] || continue
        d=$aar/x/$kind/$(basename "$f" .aar)
        mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$out"
        done
    done
done

# Debian's aapt reads neither <id name="x"/> nor the framework attribute android:lStar (API 29
# has none): the first becomes an id item, the second a local float attribute android_lStar,
# which keeps the R field that core reads.
find "$aar/x/app" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +

packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"/x/app/*/AndroidManifest.xml | sort -u | paste -sd:)
res=()
for r in "$aar"/x/app/*/res; do
    [ -d "$r" ] && res+=(-S "$r")
done
gen=$target/generated-sources/r
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
    -S "$base/src/main/res" "${res[@]}" --extra-packages "$packages"

# Robolectric's binary resources read this from the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.gardatro.phonedisk
PROPS
