#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files (classes.jar into target/classes, res/
# for aapt), compiles the resources with Debian's aapt into the package that Robolectric loads,
# and generates the R classes of the library packages. The committed R classes
# (com.jallenex.sdrtohdr.R, androidx.fragment.R) stay the R of their packages.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aars" "$T/generated-sources/aapt" "$T/aapt"
mkdir -p "$T/aars" "$T/generated-sources/aapt" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$T/classes" || true
  [ -d "$d/res" ] || continue
  # Debian's aapt knows no <id> tag and no format on an android: attr.
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$pkg" = androidx.fragment ] || pkgs+=("$pkg")
done
# Debian's aapt wants attr as type 1, where the committed R has anim: swap the two types for
# aapt, then swap them back in the package and in the generated R classes.
cp -r src/main/res "$T/aapt/res"
swap='s/0x7f01/0x7fXX/g; s/0x7f03/0x7f01/g; s/0x7fXX/0x7f03/g'
sed -i "$swap" "$T/aapt/res/values/public.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S "$T/aapt/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_"
rm -f "$T/generated-sources/aapt/com/jallenex/sdrtohdr/R.java" "$T/generated-sources/aapt/androidx/fragment/R.java"
find "$T/generated-sources/aapt" -name R.java -exec sed -i "$swap" {} +
# framework-res here predates android:lStar (0x0101056c), which core's ColorStateListItem reads:
# the styleable was compiled without it, and here it gets its slot back.
find "$T/generated-sources/aapt" -name R.java -exec perl -0pi -e \
  's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x0101056c,/;
   s/(ColorStateListItem_(?:alpha|lStar) = )(\d+)/$1.($2+1)/ge;
   s/(\n( *)public static int ColorStateListItem_android_alpha = 1;)/$1\n$2public static int ColorStateListItem_android_lStar = 2;/' {} +
python3 scripts/swap_type_ids.py "$T/aapt/resources.ap_" 1 3
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/aapt/assets
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=com.jallenex.sdrtohdr
PROPS
