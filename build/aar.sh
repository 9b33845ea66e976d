#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (it puts none on a class path) and makes R and the resource
# table with Debian's aapt. Arguments: aar dir, R source dir, classes dir, test classes dir, .ap_ file.
set -euo pipefail
aars=$1 gen=$2 classes=$3 testClasses=$4 apk=$5
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$classes" "$testClasses" "$aars/unpacked"
unpack() { # aar, classes dir
  local dir="$aars/unpacked/$(basename "$1" .aar)"
  [ -d "$dir" ] || unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # unzip says 11 when a jar holds no Kotlin module file to leave out; kotlinc 1.7 can't read newer ones
    [ ! -f "$jar" ] || unzip -qo "$jar" -d "$2" -x 'META-INF/*.kotlin_module' || [ $? -eq 11 ]
  done
}
resources=() packages=()
for aar in "$aars"/main/*.aar; do
  unpack "$aar" "$classes"
  dir="$aars/unpacked/$(basename "$aar" .aar)"
  [ ! -d "$dir/res" ] || resources+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$aars"/test/*.aar; do
  [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$testClasses"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${resources[@]}" -J "$gen" --extra-packages "$extra" -F "$apk"
