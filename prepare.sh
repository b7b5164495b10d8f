#!/usr/bin/env bash
# Run by Maven at generate-sources. Takes React Native's AAR and the npm libraries' android/
# folders from their npm packages, unpacks every AAR's classes.jar onto the main (or test) class
# path, and makes R and the resource apk that Robolectric loads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/npm $T/classes $T/test-classes $T/aar-res
for p in react-native@0.59.10 react-native-fs@2.13.3 react-native-device-info@0.24.3 \
         react-native-orientation@3.1.3 react-native-fetch-blob@0.10.8 react-native-exit-app@1.1.0; do
    d=$T/npm/${p%@*}
    if [ ! -d "$d" ]; then
        (cd $T/npm && npm pack -q --silent "$p" > /dev/null)
        mkdir "$d"
        tar xzf "$T/npm/${p%@*}-${p#*@}.tgz" -C "$d" --strip-components=1 package/android
        rm "$T/npm/${p%@*}-${p#*@}.tgz"
    fi
done
rn=$T/npm/react-native/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar

# unpack AAR $1 into class folder $2; its res/, if any, goes to aar-res for aapt
unpack() {
    local name tmp
    name=$(basename "$1" .aar)
    tmp=$T/aar-tmp/$name
    [ -f "$tmp/classes.jar" ] && return
    mkdir -p "$tmp"
    unzip -qo "$1" 'classes.jar' 'res/*' -d "$tmp" 2>/dev/null || true
    [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -x 'META-INF/*' -d "$2" > /dev/null
    [ -d "$tmp/res" ] && cp -r "$tmp/res" "$T/aar-res/$name"
    return 0
}
for a in $T/aars/*.aar $rn; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do unpack "$a" $T/test-classes; done

res=()
for r in $T/aar-res/*; do res+=(-S "$r"); done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages com.facebook.react:com.facebook.drawee:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -J $T/generated-sources/r -F $T/resources.ap_
