#!/bin/bash
# Called by exec-maven-plugin in generate-sources: aapt.sh <project.build.directory> <framework-res.apk>
# Unpacks every AAR copied by dependency:copy-dependencies, merges their classes into target/aar-classes,
# copies the app's fonts from Debian's font packages into target/assets, and runs aapt over the app's
# res plus every AAR's res, generating R.java for the app and each library package.
set -euo pipefail
T="$1"; FW="$2"; BASE="$(cd "$(dirname "$0")" && pwd)"
AARS="$T/aars"; CLS="$T/aar-classes"; GEN="$T/generated-sources/r"; ASSETS="$T/assets"
rm -rf "$AARS" "$CLS" "$GEN" "$ASSETS"; mkdir -p "$AARS" "$CLS" "$GEN" "$ASSETS"
cp /usr/share/fonts/truetype/open-sans/OpenSans-Regular.ttf "$ASSETS/OpenSans-Regular.ttf"
cp /usr/share/fonts/truetype/font-awesome/fontawesome-webfont.ttf "$ASSETS/fortawesome-icons.ttf"
RES=(); PKGS=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "$AARS/$n"; (cd "$AARS/$n" && jar xf "$f")
  if [ -f "$AARS/$n/classes.jar" ]; then (cd "$CLS" && jar xf "$AARS/$n/classes.jar"); fi
  for j in "$AARS/$n"/libs/*.jar; do if [ -f "$j" ]; then (cd "$CLS" && jar xf "$j"); fi; done
  if [ -d "$AARS/$n/res" ] && [ -n "$(ls -A "$AARS/$n/res")" ]; then RES+=(-S "$AARS/$n/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$AARS/$n/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
# aapt (v1) compatibility fixes for resources compiled for aapt2:
#  <id name="x"/>  ->  <item type="id" name="x"/>;   <attr format=".." name="android:x"/> -> <attr name="android:x"/>
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
# aapt (v1) does not accept @id/x forward references to ids created later by @+id/x: declare all ids up front
mkdir -p "$T/aapt-ids/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$AARS"/*/res 2>/dev/null | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/aapt-ids/values/ids.xml"
RES+=(-S "$T/aapt-ids")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" -A "$ASSETS" \
  -I "$FW" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$EXTRA"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=com.cydatix.connect
PROPS
