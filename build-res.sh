#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the support AARs onto the class paths and makes
# R and the resource APK (target/resources.ap_) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
n=0
res=()
pkgs=()
unpack() {  # $1 list file written by dependency:build-classpath, $2 class folder, $3 main|test
  local aar d j
  for aar in $(tr ':' ' ' < "$1"); do
    n=$((n + 1))
    d="$T/aar/$n"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$2"
    for j in "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$2"
    done
    if [ "$3" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$T/aars-main.txt" "$T/classes" main
unpack "$T/aars-test.txt" "$T/test-classes" test
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$extra"
