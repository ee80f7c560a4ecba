#!/usr/bin/env bash
# Unpacks the support AARs that Maven copied (classes into the class folders) and makes R and the
# resource package with aapt. Called by Maven in generate-sources: $1 = target folder, $2 = the
# framework-res.apk to link against.
set -euo pipefail
target=$1
framework=$2
work=$target/aars/unpacked
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for scope in main test; do
    [ -d "$target/aars/$scope" ] || continue
    while IFS= read -r aar; do
        dir=$work/$scope/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-8)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        classes=$target/classes
        [ "$scope" = test ] && classes=$target/test-classes
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
        fi
    done < <(find "$target/aars/$scope" -name '*.aar' | sort)
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$framework" -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
