#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aars into
# target/classes, compiles the resources with Debian's aapt into R.java and target/resources.ap_,
# and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  # aapt v1 and the API 29 framework know nothing of API 30+ resources and of these newer forms.
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e '/android:lStar/d' \
    -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/aapt" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F "$T/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar, whose attribute the filter above dropped.
find "$T/generated-sources/aapt" -name R.java -exec sed -i -E \
  's#(int ColorStateListItem_lStar *= *([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\2;#' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.calvabex.mflib_common
EOF
