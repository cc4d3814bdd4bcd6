#!/usr/bin/env bash
# Unpacks the AARs that Maven gathered (classes into the class folders, resources beside them),
# then compiles the resources with Debian's aapt into R classes and the resource table that
# Robolectric loads.  Arguments: the target folder, the project folder, framework-res.apk.
set -euo pipefail
target=$1; base=$2; framework=$3
aars=$target/aar
unpack() { # $1: folder of AARs, $2: class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    out=$aars/x/$(basename "$aar" .aar)
    [ -f "$out.done" ] && continue
    mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      # unzip exits 11 when a jar has no META-INF to leave out
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    touch "$out.done"
  done
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes"

args=(); pkgs=()
for dir in "$aars"/x/*/; do
  [ -f "$aars/main/$(basename "$dir").aar" ] || continue
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric reads the compiled resources and the manifest from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dorridor.gysdk
PROPS
