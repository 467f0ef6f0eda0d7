#!/usr/bin/env bash
# Puts the support library AARs' classes on the class path and makes R and the resource package
# (resources.ap_) that Robolectric reads, with Debian's aapt. Called by Maven at generate-sources.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
main="$root/src/main"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  case "$(basename "$aar")" in
    androidx.test.*) out="$target/test-classes" ;;
    *) out="$target/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" \
  --extra-packages "$extra" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.mivorio.dev546104.app962101
PROPS
