#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs that copy-dependencies put in aar/, puts their classes
# in classes/, and lets Debian's aapt link src/main/res with the AARs' res into resources.ap_, the
# resource apk Robolectric loads. It also writes the AndroidX R classes to gen/; the committed
# R.java stays the app's R.
set -euo pipefail
base=$1 framework=$2
rm -rf unpacked gen
mkdir -p unpacked gen classes
res=() pkgs=()
for aar in aar/*.aar; do
  d=unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # AndroidX values use aapt2's <id name=...>; aapt1 reads <item type="id" name=...>.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I "$framework" -F resources.ap_ -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm gen/com/evdalio/lcd/R.java
