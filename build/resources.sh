#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path and builds the app's
# resources (target/resources.ap_) and the libraries' R classes with Debian's aapt 1.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
# Type id that anim holds while aapt runs (aapt 1 wants attr at 0x01); swapped back afterwards.
ANIM_TEMP=0x0c
rm -rf "$T/aar" "$T/ids" "$T/res" "$T/resources.ap_" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/ids/res/values"
cp -r src/main/res "$T/res"
sed -i -E "/type=\"anim\"/s/0x7f01/0x7f${ANIM_TEMP#0x}/" "$T/res/values/public.xml"

res=() packages=()
for aar in "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  out="$T/test-classes"; [ -f "$T/aars/main/$name.aar" ] && out="$T/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] || continue
  # aapt 1 does not read these aapt2 forms.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Every id used with @+id, defined up front so that aapt 1 accepts @id references and public ids.
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$T/res" "$T/aar"/*/res 2>/dev/null | sort -u \
    | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$T/ids/res/values/ids.xml"

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S "$T/res" "${res[@]}" \
  -S "$T/ids/res" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" \
  -m -J "$T/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is the committed one.
rm "$T/generated-sources/aapt/com/example/ins_padlock_full/R.java"
java build/SwapTypeIds.java 0x01 "$ANIM_TEMP" "$T/resources.ap_" "$T/generated-sources/aapt"
