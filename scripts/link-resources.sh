#!/bin/bash
# Build step (run by Maven in the initialize phase): unpacks the AARs that maven-dependency-plugin copied,
# compiles and links their resources and src/main/res with Debian's aapt2 into target/resources.ap_,
# generates the R classes, and tells Robolectric where the resources and the manifest are.
set -euo pipefail
if ! command -v aapt2 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res
fi
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MANIFEST | head -1)
mkdir -p $T/classes $T/test-classes/com/android/tools $T/flat $T/generated-sources/r $T/unpacked
unpack() { # $1 aar, $2 classes dir
  local dir=$T/unpacked/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -qo "$1" -d "$dir"; fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
RES=() EXTRA=()
for aar in $T/aar/*.aar; do
  unpack "$aar" $T/classes
  dir=$T/unpacked/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$(basename "$aar" .aar).zip"
    RES+=(-R "$T/flat/$(basename "$aar" .aar).zip")
    # androidx.core's R class is the first commit's src/main/java/androidx/core/R.java
    [ "$pkg" != androidx.core ] && EXTRA+=("$pkg")
  fi
done
for aar in $T/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
# Stable ids: androidx.core's R.java keeps its values (styleable arrays and indices aside).
awk -v pkg="$APP_PACKAGE" '
  /static final class/ { type = $5 }
  type != "styleable" && /public static final int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+);/ {
    match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
    match($0, /= *(0x[0-9a-fA-F]+|[0-9]+)/); v = substr($0, RSTART + 1, RLENGTH - 1); gsub(/ /, "", v)
    if (v !~ /^0x/) v = sprintf("0x%08x", v)
    if (type == "style") gsub(/_/, ".", name)
    print pkg ":" type "/" name " = " v
  }' src/main/java/androidx/core/R.java > $T/stable-ids.txt
IFS=:; EXTRAS="${EXTRA[*]}"; unset IFS
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest $MANIFEST --auto-add-overlay \
  --java $T/generated-sources/r --custom-package com.tibco.spotfireframework --extra-packages "$EXTRAS" \
  --stable-ids $T/stable-ids.txt "${RES[@]}" -R $T/flat/app.zip
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$MANIFEST
android_custom_package=com.tibco.spotfireframework
PROPS
