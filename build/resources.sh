#!/bin/bash
# Unpacks the AndroidX AARs that target/aars holds (classes into the class path, resources for aapt),
# then builds R.java and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
T="$1"; BASE="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=(-S "$BASE/src/main/res"); PACKAGES=()
for aar in "$T"/aars/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$T/aar/$name"
  rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
  out="$T/classes"; [[ "$name" == monitor-* || "$name" == espresso-* ]] && out="$T/test-classes"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [[ "$out" == "$T/classes" ]]; then
    # Debian's aapt knows neither <id name=…/> in values nor android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' \
      -e 's/android:lStar/lStar/g' {} +
    if grep -rqs 'lStar' "$dir/res"; then
      printf '<resources><attr name="lStar" format="float"/></resources>\n' > "$dir/res/values/lstar.xml"
    fi
    RES+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA="$(IFS=:; echo "${PACKAGES[*]}")"
# Debian's framework-res (API 29) has no microphone service type, so aapt gets the manifest without it;
# Robolectric reads the manifest compiled into the apk, where the recording service has no type.
sed 's/ android:foregroundServiceType="microphone"//' "$BASE/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" "${RES[@]}" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=ai.branefen.bellevo
PROPS
