#!/usr/bin/env bash
# Puts the androidx AARs on the class path and builds the Android resources with Debian's aapt:
# the generated R classes (app and libraries), target/resources.ap_ and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-x "$T/generated-sources/r"

# When the set of AARs changes, every AAR is unpacked into target/classes again, so no class of a
# library that has gone stays in place of a current one.
ls $T/aar > $T/aar-x/list.new
if ! cmp -s $T/aar-x/list.new $T/aar-x/list; then rm -f $T/classes/.aar-*; mv $T/aar-x/list.new $T/aar-x/list; fi

packages=()
res_args=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' -d "$dir" || [ $? -eq 11 ]
    # aapt1 reads neither <id name=".."/> nor the API 31 attribute android:lStar
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    touch "$dir/.done"
  fi
  if [ ! -f "$T/classes/.aar-$name" ]; then
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -d $T/classes || [ $? -eq 11 ]; }
    done
    touch "$T/classes/.aar-$name"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

# Tests run against a copy of the manifest that also declares the plain ComponentActivity that Compose's
# createComposeRule() launches (what the ui-test-manifest AAR adds to a test manifest).
mkdir -p $T/test-manifest $T/test-classes/com/android/tools
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $T/test-manifest/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -F "$T/test-resources.ap_"
echo "android_resource_apk=$(pwd)/$T/test-resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
