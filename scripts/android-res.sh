#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path (the test-only ones on
# the test class path), makes R for the app and each AAR package with Debian's aapt, and writes the
# config Robolectric reads. Argument: the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=target/aar/x
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r \
  target/test-classes/com/android/tools

res_args=()
packages=()
for aar in target/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  unzip -qo "$aar" -d "$dir"
  classes=target/classes
  [ -f "target/aar/compile/$name.aar" ] || classes=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ "$classes" = target/classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# android:lStar is an API 31 attribute that the API 29 framework-res lacks.
sed -i '/android:lStar/d' "$out"/core-[0-9]*/res/values/values.xml

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -I "$framework" -F target/res.ap_

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/res.ap_
android_custom_package=com.bravarex.nikokeyboard
EOF
