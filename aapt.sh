#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, compiles the app's, Capacitor's and their
# resources with Debian's aapt, and writes where Robolectric finds them.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
mkdir -p $t/classes $t/assets $t/generated-sources/r $t/test-classes/com/android/tools
res="-S $cap/res"
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf $dir
    unzip -qo $aar -d $dir
    unzip -qo $dir/classes.jar -d $t/classes
    if [ -d $dir/res ]; then
        find $dir/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res="$res -S $dir/res"
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
    fi
done
cp -r $cap/assets/. $t/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=at.ovos.micro
END
