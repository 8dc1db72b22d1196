#!/usr/bin/env bash
# Links the app's res with Capacitor's and the AARs' res through Debian's aapt, writes the
# libraries' R classes, puts each AAR's classes.jar on the class path (target/classes) and tells
# Robolectric where the linked resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/../.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-res" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/assets" "$target/generated-sources/r" "$target/classes/com/android/tools"

res_dirs=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt refuses <id name="x"/>; the same resource as an item links.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^/>]*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
    packages="$packages:$package"
  fi
done

cp -r "$capacitor/assets/." "$target/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_dirs[@]}" \
  -A "$target/assets" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
# The committed R.java of com.dramevan.app keeps its ids, which res/values/public.xml pins.
rm -f "$target/generated-sources/r/com/dramevan/app/R.java"

root=$(pwd)
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$target/assets
android_custom_package=com.dramevan.app
PROPS
