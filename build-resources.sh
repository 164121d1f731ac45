#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aar and
# target/test-aar, puts their classes where javac and the tests find them, and links the app's
# resources with theirs through aapt into R and target/resources.ap_.
set -e
cd "$(dirname "$0")"
res=()
packages=()
unpack() {
    mkdir -p "target/$2"
    for aar in target/$1/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../$(basename "$aar")")
        [ -f "$dir/classes.jar" ] && (cd "target/$2" && jar xf "../../$dir/classes.jar")
        if [ -n "$(find "$dir/res" -type f 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
}
unpack aar classes
unpack test-aar test-classes
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
