#!/usr/bin/env bash
# Called by the pom (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes, compiles their resources and the app's with Debian's aapt2 and links
# them against the framework into target/resources.ap_ and the R classes
# (target/generated-sources/r), then tells Robolectric where they are.
set -euo pipefail
root=$1
package=$2
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/aar" "$target/aapt" "$target/generated-sources/r" "$target/assets"
links=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$target/aapt/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$target/aapt/$name.zip"
    links+=(-R "$target/aapt/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -f "$target/aapt/app.zip"
aapt2 compile --dir "$root/src/main/res" -o "$target/aapt/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" \
  "${links[@]}" -R "$target/aapt/app.zip" --auto-add-overlay \
  --extra-packages "$extra" --java "$target/generated-sources/r" -o "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=$package
EOF
