#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the Android libraries (AARs) that Maven copied
# into target/aars, puts their classes on the class path (target/classes, or target/test-classes
# for the test libraries) and links the app's and the libraries' resources with Debian's aapt:
# the R classes go to target/generated-sources/r, the resource apk that Robolectric loads to
# target/resources.ap_.
set -euo pipefail
framework=$1
t=$(pwd)/target
rm -rf "$t/aar" "$t/generated-res" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-res/values" "$t/generated-sources/r"

res_dirs=() packages=()
for kind in main test; do
  classes=$t/classes; [ $kind = test ] && classes=$t/test-classes
  for aar in "$t/aars/$kind"/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$classes" && jar xf "$j"); fi
    done
    [ $kind = main ] || continue
    if [ -d "$d/res" ]; then res_dirs+=(-S "$d/res"); fi
    package=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # The first commit holds R for cardview and recyclerview itself.
    if [ -s "$d/R.txt" ] && [ "$package" != androidx.cardview ] && [ "$package" != androidx.recyclerview ]; then
      packages+=("$package")
    fi
  done
done
rm -rf "$t/classes/META-INF/MANIFEST.MF" "$t/test-classes/META-INF/MANIFEST.MF"

# aapt 1 rejects three things in these libraries: <id name=".."/>, a format on an android: attr
# inside declare-styleable, and @id/ names that no values file declares.
find "$t/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  cat "$t"/aar/*/R.txt 2>/dev/null | awk '$2 == "id" { print "  <item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
  echo '</resources>'
} > "$t/generated-res/values/ids.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$t/generated-res" "${res_dirs[@]}" \
  -A src/main/assets -I "$framework" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
