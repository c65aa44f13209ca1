#!/usr/bin/env bash
# Links the app's resources with Debian's aapt2, run by Maven at generate-sources:
# libraries' classes into target/classes, resources.apk keeping every id of the given R.java files,
# one R class per library package, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/res $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack() { # aar, classes dir
  local d=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    rm -rf "$2/META-INF"
  fi
  return 0
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" $T/test-classes; done

# Library resources in dependency order: support before androidx core, appcompat before material.
order="support-compat-28 customview-28 viewpager-28 core-1 $(ls $T/aars | sed 's/\.aar$//' | grep -v '^support-compat-28\|^customview-28\|^viewpager-28\|^core-1\|^appcompat\|^material-1\|^DialogX' | tr '\n' ' ') appcompat-resources appcompat-1 material-1 DialogXInterface DialogX-"
libs=()
for p in $order; do
  for d in $T/aar/$p*; do
    [ -d "$d/res" ] || continue
    z=$T/res/$(basename "$d").zip
    [ -f "$z" ] || aapt2 compile --dir "$d/res" -o "$z"
    libs+=(-R "$z")
  done
done
rm -f $T/res/app.zip
aapt2 compile --dir src/main/res -o $T/res/app.zip

python3 tools/rids.py ids > $T/res/ids.txt
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -o $T/resources.apk -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libs[@]}" -R $T/res/app.zip "${assets[@]}" \
  --stable-ids $T/res/ids.txt --output-text-symbols $T/res/R.txt
python3 tools/rids.py check $T/res/R.txt
python3 tools/rids.py libs $T/res/R.txt $T/aar $T/generated-sources/r

cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.obtebex.app
P
