#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) with the target directory.
# Unpacks each AAR that target/aars holds, puts its classes on the class path (target/classes,
# or target/test-classes for the test-only AARs), and packages src/main/res with every AAR's res/
# through Debian's aapt2 against framework-res.apk: R classes for the app and each library package,
# and the resources.ap_ that Robolectric reads through test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
out=$target/aapt
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$out/gen" "$out/test-config/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aars/$name
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; }
  dest=$target/classes
  case $name in monitor-*) dest=$target/test-classes ;; esac
  if [ ! -f "$dest/.aar-$name" ]; then
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    touch "$dest/.aar-$name"
  fi
  case $name in monitor-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
# aapt2 (Debian's): res/values/public.xml fixes attr ids in type 0x04, which aapt 1 refuses
flat=$out/flat
rm -rf "$flat" && mkdir -p "$flat"
libs=()
for dir in "${res_args[@]}"; do
  [ "$dir" = -S ] && continue
  aapt2 compile --dir "$dir" -o "$flat/$(basename "$(dirname "$dir")").zip"
  libs+=(-R "$flat/$(basename "$(dirname "$dir")").zip")
done
aapt2 compile --dir "$root/src/main/res" -o "$flat/app.zip"
aapt2 link --auto-add-overlay -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" \
  "${libs[@]}" -R "$flat/app.zip" -A "$root/src/main/assets" --java "$out/gen" -o "$out/resources.ap_" --extra-packages "$extra"

cat > "$out/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=ua.in.citybus.mariupol
EOF
