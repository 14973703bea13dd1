#!/bin/sh
# Build step: unpacks the AARs that Maven resolved (target/aars.txt), jetifies the file picker,
# makes R and the resource apk with aapt, and writes Robolectric's test_config.properties.
# $1: the class path of the jetifier processor. Writes the AARs' jars to target/aar-classpath.txt.
set -e
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
jars= res= packages=
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
    dir=$T/aar/$(basename "$aar" .aar)
    case $aar in *filepicker*)
        java -cp "$1" src/build/Jetify.java "$aar" "$T/filepicker-jetified.aar"
        aar=$T/filepicker-jetified.aar;;
    esac
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && jars=$jars:$jar; done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
# aapt v1 rejects <id name=".."/> and a format on an android: attr inside a declare-styleable
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" -S src/main/res $res --extra-packages "${packages#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" org.bitbucket.valroria.combapp \
    > "$T/test-classes/com/android/tools/test_config.properties"
printf '%s' "${jars#:}" > "$T/aar-classpath.txt"
