#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs and the apklib that Maven copied
# to <build dir>/aars, puts each AAR's classes on the class path
# (<build dir>/classes) and runs Debian's aapt over the app's and the libraries' resources, which
# generates R for the app's packages and every library with resources, and packages them
# (<build dir>/classes/resources.ap_) for Robolectric's binary resources mode.
set -e
cd "$(dirname "$0")/.."
top=$(pwd)
build=${1:-target}
out=$build/classes
gen=$build/generated-sources/r
mkdir -p "$out/com/android/tools" "$gen"
res=(-S src/main/res)
# the second R package that the code imports
pkgs=$(grep -rhoE "^import [a-z.]+\.R;" src/main/java | sed "s/import \(.*\)\.R;/\1/" | sort -u | grep -vx com.dorvavo.magclonerreader)
for f in "$build"/aars/*.aar "$build"/aars/*.apklib; do
  d=${f%.*}/
  [ "$f" -nt "$d" ] && rm -rf "$d" && unzip -qo "$f" -d "$d"
done
for d in "$build"/aars/*/; do
  # the apklib's libs/ holds an old support-v4 jar: only its sources and res/ are used
  if [ -f "$d"classes.jar ]; then
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
  fi
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    res+=(-S "$d"res)
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_"
cat > "$out/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_custom_package=com.dorvavo.magclonerreader
EOT
