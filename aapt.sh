#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin
# listed, puts their classes on the class path and makes R and target/resources.ap_ with one aapt
# call. Usage: aapt.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")"
target=target
rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

res_args=()
packages=()
unpack() { # unpack <aar list file> <classes dir> <with resources>
    { tr ":" "\n" < "$1"; echo; } | while read -r aar; do
        [ -n "$aar" ] || continue
        dir="$target/aars/$(basename "$aar" .aar)"
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        if [ "$3" = yes ]; then echo "$dir"; fi
    done
}

for dir in $(unpack "$target/aars.txt" "$target/classes" yes); do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
unpack "$target/test-aars.txt" "$target/test-classes" no > /dev/null

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$1" \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --custom-package com.evrolio.cl.batteryturbocharger \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
