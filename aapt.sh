#!/usr/bin/env bash
# Called by the build (pom.xml) in target/: unpacks each AAR that Maven copied to aar/, puts its
# jars' classes into classes/, rewrites the library resource syntax that aapt 1 rejects, then links
# the app's and the libraries' resources into resources.ap_ and the R classes.
# Arguments: project folder, framework-res.apk, library packages that get an R class (a:b:c).
set -e
base=$1 framework=$2 packages=$3
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked classes generated-sources/r
res_args=()
for aar in aar/*.aar; do
  d=aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "../../$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd classes && jar xf "../$j"); fi
  done
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3?
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' \
    -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
    -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' \
    -e 's|<dimen name="([^"]*)">([0-9.]+)%</dimen>|<item name="\1" type="dimen" format="fraction">\2%</item>|g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
  res_args+=(-S "$d/res")
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -J generated-sources/r -F resources.ap_ \
  --extra-packages "$packages"
