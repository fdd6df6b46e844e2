#!/usr/bin/env bash
# Build step that Maven runs in generate-sources: unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes on the class paths (target/classes), and makes R and the
# resource APK with Debian's aapt, then tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
res=()
packages=()
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
for aar in $(find target/aar -name '*.aar'); do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=ir.cylatia.emojimaker
PROPERTIES
