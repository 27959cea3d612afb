#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (and target/aar-test), puts their classes on the
# class path, and runs Debian's aapt over the app's and the AARs' resources to write R.java and the
# resource package (.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-test-classes $T/generated-sources/r $T/aar-unpacked

unpack() { # $1 = aar folder, $2 = classes destination
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != $T/aar ] && [ -e $T/aar/"$(basename "$aar")" ] && continue
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ] # 11: an empty jar
    done
  done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/aar-test-classes

res_args=(); packages=(com.renmelia)
for dir in $T/aar-unpacked/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  case "$dir" in *androidx.test*) continue;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -n "$pkg" ] && packages+=("$pkg")
done

tmp=$(mktemp -d $T/aapt.XXXXXX)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J $tmp -F $tmp/consumer.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
mv $tmp/consumer.ap_ $T/consumer.ap_
cp -r $tmp/. $T/generated-sources/r/ && rm -rf $tmp

mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/consumer.ap_
android_custom_package=com.renmelia.consumer
PROPS
