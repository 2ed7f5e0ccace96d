#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) after the AARs are copied into target/aar (the
# app's) and target/aar-test (the tests'): unpacks them, puts each one's classes on its class
# path, links the app's and the AARs' resources with Debian's aapt into target/res.apk, and
# tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt
res=(-S src/main/res)
packages=()
for aar in $T/aar-test/*.aar; do
    unzip -p "$aar" classes.jar > $T/aar-test/classes.jar && unzip -qo $T/aar-test/classes.jar -d $T/test-classes
done
for aar in $T/aar/*.aar; do
    dir=${aar%.aar}
    [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; }
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    if [ -d "$dir/res" ]; then
        # Debian's aapt refuses <id name="x"/>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/res.apk -J $T/generated-sources/aapt \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is the given src/main/java/com/lorvetro/scanapp2/R.java
rm -f $T/generated-sources/aapt/com/lorvetro/scanapp2/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$T/res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lorvetro.scanapp2
END
