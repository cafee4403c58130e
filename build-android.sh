#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes), links the app's, Capacitor's and the
# AARs' resources with Debian's aapt into the apk that Robolectric reads, and writes the R classes.
set -euo pipefail
target=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r"
res=() packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  # This aapt takes no <id name="x"/> in values, and API 29 has no android:lStar.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" -F "$target/app.apk" \
  -J "$target/generated-sources/r" --extra-packages "$packages"
# The checked-in R stays the app's R; public.xml pins its ids.
rm -f "$target/generated-sources/r/com/melnerex/vpn/R.java"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_custom_package=com.melnerex.vpn
PROPS
