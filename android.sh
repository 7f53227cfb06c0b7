#!/usr/bin/env bash
# Android build steps that Maven lacks, run by exec-maven-plugin in generate-sources:
# unpacks the AARs that dependency:copy-dependencies put in target/aar (classes into the class path,
# res/ into aapt), then makes R and the resource apk (target/wimic.ap_) with Debian's aapt.
# Usage: bash android.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
res=(-S src/main/res)
packages=com.syvoza.wimic
mkdir -p target/classes target/test-classes target/generated-sources/r

for aar in target/aar/main/*.aar target/aar/test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    case $aar in target/aar/test/*) classes=target/test-classes ;; *) classes=target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ] && [ "$classes" = target/classes ]; then
        # aapt takes no <id> tag in values: give it as an item
        { grep -rl '<id ' "$dir/res" || true; } | xargs -r sed -i 's/<id \(name="[^"]*"\)[^>]*\/>/<item type="id" \1\/>/g'
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J target/generated-sources/r -F target/wimic.ap_ --extra-packages "${packages#com.syvoza.wimic:}"
