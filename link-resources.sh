#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar,
# links the app's resources with theirs by Debian's aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aars $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/generated-sources/r $t/classes/com/android/tools
res=(-S src/main/res)
for aar in $t/aar/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
done
packages=$(grep -rhoa '[a-z0-9_/]*/R\$' $t/classes | sed 's#/R\$$##; s#/#.#g' | sort -u |
    grep -vxE "android|com.jalvalia.newsworld" | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$packages" -F $t/newsworld.ap_
echo "android_resource_apk=$PWD/$t/newsworld.ap_" > $t/classes/com/android/tools/test_config.properties
rm -rf $t/aar $t/aars
