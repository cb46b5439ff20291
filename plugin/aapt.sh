# Links src/main/res with the AARs' resources through Debian's aapt, writes R, and tells Robolectric where the apk is.
set -e
T=target; L=../android-libs/target/res; mkdir -p $T/generated-sources/r $T/res/com/android/tools
grep -rlE 'android:lStar|<id name' $L/*/res | xargs -r sed -i -E '/<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//g; s/<id name=("[^"]*")\/>/<item type="id" name=\1\/>/g'
S=""; for d in $L/*/res; do [ -d "$d" ] && S="$S -S $d"; done
P=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $L/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $P \
  -J $T/generated-sources/r -F $T/res/app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.solvenix.tmplugin\n' "$PWD/$T/res/app.ap_" "$(cd ../src/main && pwd)/AndroidManifest.xml" > $T/res/com/android/tools/test_config.properties
