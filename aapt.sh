#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that the dependency plugin copied to target/aar, puts their
# classes in target/classes, links their res/ with the app's into target/app.apk (read by Robolectric through
# src/test/resources/com/android/tools/test_config.properties) and writes every library's R class to target/r.
set -e
cd "$(dirname "$0")"
res=() pkgs=()
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -q "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  [ -d "$d/res" ] || continue
  # aapt1 knows no <id name=".."/> (aapt2's form)
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p target/r
# The app's R is committed: the one aapt writes goes to a library package, whose R holds the same ids
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -F target/app.apk -J target/r \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
