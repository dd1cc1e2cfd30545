#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven copied into
# target/aars on the class path (target/classes), makes R (app and AAR packages) and the resource
# apk that Robolectric reads with Debian's aapt2, and builds the native engine stand-in with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/native

pkgs=()
resdirs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar/$name
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d $T/classes
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o "$d/res.zip"
    fi
    touch "$d/.done"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -f "$d/res.zip" ] && resdirs+=(-R "$d/res.zip")
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf $T/res-compiled; mkdir -p $T/res-compiled
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip
aapt2 link --auto-add-overlay -I "$FW" --manifest src/main/AndroidManifest.xml \
  "${resdirs[@]}" $T/res-compiled/app.zip \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  --extra-packages "$extra" --java $T/generated-sources/r -o $T/resources.ap_

# the native engine stand-in (stubs/native), built for this machine
if [ -d stubs/native ] && ls stubs/native/*.c >/dev/null 2>&1; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O1 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libtelbevo.so stubs/native/*.c
fi
