#!/usr/bin/env bash
# Puts the classes of every AAR on the class paths and makes R and the resource package
# (target/app.ap_) with Debian's aapt, for Maven's generate-sources phase. Usage: android.sh TARGET_DIR
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
cap=$base/node_modules/@capacitor
work=$target/android
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/aar" "$work/assets" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

sed 's/\${applicationId}/com.bratetra.mobile/g' "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
cp -r "$cap/android/capacitor/src/main/assets/." "$base/src/main/assets/." "$work/assets/"

packages=(com.getcapacitor.android)
resources=(-S "$base/src/main/res" -S "$cap/android/capacitor/src/main/res")

unpack() { # aar, classes folder
  local dir=$work/aar/$(basename "$1" .aar)
  mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # API 29's aapt: no <id/> shorthand, no folders for API 30 and above, no android:lStar
    find "$dir/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    resources+=(-S "$dir/res")
  fi
  local package
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ " ${packages[*]} " == *" $package "* ]] || packages+=("$package")
}

for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$work/AndroidManifest.xml" "${resources[@]}" -A "$work/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/app.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"

# androidx.core reads the lStar index that API 29's aapt can't make: it takes the app attribute's
core_r=$target/generated-sources/r/androidx/core/R.java
if [ -f "$core_r" ]; then
  sed -i -E 's/^( *)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' "$core_r"
fi

# The native wakeword stand-in, where JNA looks for it on the class path
case "$(uname -m)" in
  x86_64) jna_prefix=linux-x86-64 ;;
  aarch64 | arm64) jna_prefix=linux-aarch64 ;;
  *) jna_prefix=linux-$(uname -m) ;;
esac
mkdir -p "$target/classes/$jna_prefix"
gcc -shared -fPIC -O2 -Wall -o "$target/classes/$jna_prefix/libwakeword.so" "$base/stubs/native/wakeword.c" -lpthread

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$work/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.bratetra.mobile
PROPS
