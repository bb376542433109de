#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes the R classes and the resources apk with
# Debian's aapt (build-facts.md). Run by the pom in generate-sources, from the project root.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-res $T/gen
unpack() { # aar, classes dir
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  rm -rf "$tmp"
}
for a in $T/aar/test/*.aar; do unpack "$a" $T/test-classes; done
res_args=() pkgs=()
for a in $T/aar/main/*.aar; do
  unpack "$a" $T/classes
  d=$T/aar-res/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$a" 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || true
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # Debian's aapt rejects <id name=".."/> and android:lStar (API 31).
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g'
    if grep -rq 'android:lStar' "$d/res"; then
      grep -rl 'android:lStar' "$d/res" | xargs sed -i 's/android:lStar/android_lStar/g'
      printf '<resources><attr name="android_lStar" format="float"/></resources>\n' > "$d/res/values/lstar_attr.xml"
    fi
    res_args+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^$' | paste -sd:)
mkdir -p src/main/assets
rm -rf $T/gen; mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I $FW --custom-package se.lornefen.darthvader --extra-packages "$extra" \
  -J $T/gen -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=se.lornefen.darthvader
EOT
