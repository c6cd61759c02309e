#!/usr/bin/env bash
# Called by pom.xml with the build folder: unpacks the AARs that Maven copied there, makes their
# resources readable to Debian's aapt (aapt1), compiles them with the app's own into
# resources.ap_ and the libraries' R classes, puts the AARs' classes where Maven compiles and
# tests, and tells Robolectric where the app's manifest and resources are.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")" && pwd)
rm -rf "$T/aar-x" "$T/gen"
mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"

res=() pkgs=()
for aar in "$T"/aar/*.aar "$T"/test-aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  case "$aar" in */test-aar/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  [[ $aar == */test-aar/* ]] && continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  # aapt1 knows no framework attributes past API 30, nor these newer resource forms.
  find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
    -e 's#<attr name="android:lStar"/>##g' {} +
  find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$T/gen" -F "$T/resources.ap_"
# The committed R.java stays the app's R; public.xml keeps aapt's ids equal to it.
rm "$T/gen/com/cyreto/course/R.java"
# Libraries built for API 31+ read this index, which aapt1 gives only under its plain name.
find "$T/gen" -name R.java -exec sed -i -E \
  's#(public static final int ColorStateListItem_lStar ?= ?([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\2;#' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.cyreto.course
PROPS
