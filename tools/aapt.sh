#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes,
# packages the app's and the unpacked AARs' resources with Debian's aapt and generates every R:
# the manifest package, sollenia.sollenia.sp and each AAR's package. Called by the Maven build.
set -e
T="$1"
B="$(pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES=(-S src/main/res)
PKGS=sollenia.sollenia.sp
mkdir -p "$T/classes"
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"
  if [ ! -f "$d/.unpacked" ] || [ "$a" -nt "$d/.unpacked" ]; then
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
    # The AARs' classes go on the compile and test class paths through target/classes.
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
    done
    touch "$d/.unpacked"
  fi
done
rm -rf "$T/classes/META-INF/MANIFEST.MF"
for d in "$T"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -ao 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # This aapt rejects <id name="x"/> in library values files.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
mkdir -p "$T/generated-sources/r" "$T/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$PKGS"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
PROPS
