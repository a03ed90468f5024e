#!/usr/bin/env bash
# Unpacks the support library's AARs (copied by maven-dependency-plugin into $1/aars), puts their
# classes on the class path ($1/classes; the test-only androidx AARs go to $1/test-classes-aar),
# then links src/main/res with the AARs' res by Debian's aapt: R for our package and each library
# package that has resources, and the resource package that Robolectric loads.
set -euo pipefail
out="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
cd "$root"
mkdir -p "$out/classes" "$out/test-classes-aar" "$out/aar" "$out/generated-sources/r" "$out/assets"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$out/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && unzip -q -o "$aar")
        if [ -f "$dir/classes.jar" ]; then
            case "$name" in
                androidx.*) unzip -q -o "$dir/classes.jar" -d "$out/test-classes-aar" ;;
                *) unzip -q -o "$dir/classes.jar" -d "$out/classes" ;;
            esac
        fi
    fi
    case "$name" in androidx.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$extra"
