#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied into target/aar
# (classes onto the class path, res and manifests for aapt), links all resources with Debian's aapt
# into target/resources.ap_ and the R classes, merges the assets, and tells Robolectric where they
# are. Also makes the site stand-in's TLS key, which the tests' JVM trusts.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  out="$T/classes"; case "$aar" in "$T"/aar-test/*) out="$T/test-classes";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  case "$aar" in "$T"/aar-test/*) continue;; esac
  if [ -d "$d/res" ]; then
    # aapt v1 does not know <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$T/assets" \
  -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.ap_"
# the committed R classes stay
rm -f "$T/generated-sources/r/ir/evranor/app/R.java" "$T/generated-sources/r/androidx/viewpager/R.java"
here=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$here/$T/resources.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/$T/assets
PROPS
if [ ! -f "$T/site.p12" ]; then
  keytool -genkeypair -alias site -keyalg EC -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -validity 30 \
    -storetype PKCS12 -keystore "$T/site.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
