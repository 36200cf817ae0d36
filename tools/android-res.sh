#!/usr/bin/env bash
# Build step (run by Maven's antrun): expands the AARs that copy-dependencies put in
# target/aar/{main,test}, puts their classes on the class path, and runs aapt over the
# app's res and theirs, making R for yo.app and each library, and the resource apk
# that Robolectric reads.
set -euo pipefail
base=$1
target=${2:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk

expand() { # $1 aar dir, $2 classes dir
  mkdir -p "$2"
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%/*}
    [ -f "$dir/.expanded" ] && continue
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$2"
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    fi
    touch "$dir/.expanded"
  done
}
expand "$target/aar/main" "$target/classes"
expand "$target/aar/test" "$target/test-classes"

apk=$target/app-res.apk
inputs=$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" "$target/aar/main" -newer "$apk" -print -quit 2>/dev/null || true)
if [ -f "$apk" ] && [ -z "$inputs" ]; then exit 0; fi
args=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/main/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" "${args[@]}" "${assets[@]}" -J "$target/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$apk"
