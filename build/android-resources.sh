#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files (classes onto the class path, res into the
# link), links all resources with Debian's aapt into target/linked/resources.ap_ and R.java, merges
# the assets, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD t=$PWD/target capacitor=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/linked" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/linked/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$capacitor/res") packages=(com.getcapacitor.android)
for file in "$t"/aar-files/*.aar; do
    dir=$t/aar/$(basename "$file" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
    if [ -f "$dir/classes.jar" ]; then (cd "$t/classes" && jar xf "$dir/classes.jar"); fi
    for lib in "$dir"/libs/*.jar; do if [ -f "$lib" ]; then (cd "$t/classes" && jar xf "$lib"); fi; done
    # Debian's aapt knows ids only as <item type="id">.
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); find "$dir/res" -name 'values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +; fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    # androidx.coordinatorlayout keeps the R.java that the sources hold.
    if [ "$package" != androidx.coordinatorlayout ]; then packages+=("$package"); fi
done
rm -rf "$t/classes/META-INF"
cp -r src/main/assets/. "$capacitor/assets/." "$t/linked/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -A "$t/linked/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/linked/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$t/linked/assets
android_resource_apk=$t/linked/resources.ap_
android_custom_package=com.privatro.portal
PROPERTIES
