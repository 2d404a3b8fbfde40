#!/usr/bin/env bash
# Run by Maven in generate-sources: makes R.java and the resource package with Debian's aapt, puts
# the AARs' classes on the compile and test classpath, and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
tmp=$(mktemp -d)
for kind in main:classes test:test-classes; do
    for aar in $t/aar/${kind%%:*}/*.aar; do
        [ -e "$aar" ] || continue
        rm -f "$tmp/classes.jar"
        (cd "$tmp" && jar xf "$OLDPWD/$aar" classes.jar)
        (cd $t/${kind#*:} && jar xf "$tmp/classes.jar")
    done
done
rm -rf "$tmp"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralronia.alkahefeslam1
PROPS
