#!/usr/bin/env bash
# Android resource step of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AARs listed in target/aars.txt, puts their classes in target/classes, runs Debian's
# aapt over the app's and the AARs' res to make R and target/resources.ap_, writes an R class for
# each library package, and tells Robolectric where the manifest and the compiled resources are.
set -euo pipefail
target=$1 framework_res=$2
root=$(cd "$target/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$aars" "$target/classes"

res_args=()
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -e "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=>, nor format= on a re-declared android: attr, nor a bare
      # @id/ to an id that no file declares.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
      find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's/="@id\//="@+id\//g' {} +
    fi
    touch "$dir/.unpacked"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done

rm -rf "$gen" && mkdir -p "$gen"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework_res" \
  -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --custom-package com.lanvanex --extra-packages com.example.gallerylibrary \
  -J "$gen" -F "$target/resources.ap_"

# The libraries' code reads its own R class: one per library package, whose nested classes extend
# the app's (the ids are the same merged table).
sed -i -E 's/public static final class ([a-z]+) \{/public static class \1 {/' "$gen/com/lanvanex/R.java"
for dir in "$aars"/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  out=$gen/${pkg//.//}/R.java
  [ -e "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for type in $(awk '{print $2}' "$dir/R.txt" | sort -u); do
      echo "  public static final class $type extends com.lanvanex.R.$type {}"
    done
    echo "}"
  } > "$out"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanvanex
PROPS
