#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks each AAR that Maven resolved, puts its classes
# on the main or test class path, and runs aapt once for R (the app's and each library's) and for the
# resource package that Robolectric loads.   Usage: aar.sh <build dir> <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1 framework=$2
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/aapt"
main=$(tr ':' '\n' < "$out/aars-main.txt")
res=() packages=()
for aar in $(tr ':' '\n' < "$out/aars-test.txt"); do
  dir=$out/aar/$(echo "${aar%.aar}" | tr / _)
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  target=$out/test-classes
  grep -qxF "$aar" <<< "$main" && target=$out/classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target"
  done
  if [ "$target" = "$out/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/generated-sources/aapt" -F "$out/snapshot.ap_"
