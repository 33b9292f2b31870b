#!/usr/bin/env bash
# The build steps Maven has no plugin for: unpack the AARs that maven-dependency-plugin copied into
# target/aar, link the app's and the libraries' resources with aapt v1, and write Robolectric's
# test_config.properties. Needs Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=() packages=()

unpack() { # aar file, folder for its classes
  local dir=$T/aar/x/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name>, format= on android: attrs in styleables, nor "@id/ refs
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+name="android:#<attr name="android:#g' \
      -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
# dataExtractionRules (API 31) is unknown to API 29's framework-res: aapt links a copy without it.
mkdir -p "$T/aapt"
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml >"$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$extra"
# The app's own R is src/main/java/com/pelbevio/mobile/R.java, whose ids res/values/public.xml pins.
rm -f "$T/generated-sources/r/com/pelbevio/mobile/R.java"

cat >"$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.pelbevio.mobile
EOF
