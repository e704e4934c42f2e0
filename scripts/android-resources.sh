#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, packages
# the app's and the AARs' resources with Debian's aapt, writes the AARs' R classes, checks that
# R.java's ids name the same resources in the packaged table, and tells Robolectric where the
# manifest and the table are. Also makes the stand-ins' TLS key store and the update packages.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml

unpack() { # $1: folder of AARs, $2: class folder, $3: folder for their unzipped trees
    rm -rf "$3" && mkdir -p "$2" "$3"
    for aar in "$1"/*.aar; do
        # The test folder holds every AAR: those the app has go to the main class path only.
        [ -e "$aar" ] && { [ "$1" = $T/aars ] || [ ! -e "$T/aars/$(basename "$aar")" ]; } || continue
        local dir="$3/$(basename "$aar" .aar)"
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
    find "$2" -name module-info.class -delete
    rm -f "$2/META-INF/MANIFEST.MF"
}
unpack $T/aars $T/classes $T/aar-trees
unpack $T/test-aars $T/test-classes $T/test-aar-trees

# AAR resources, with the two forms aapt 10 rejects rewritten.
res_args=() packages=()
for dir in $T/aar-trees/* $T/test-aar-trees/*; do
    [ -d "$dir" ] || continue
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
gen=$T/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M $MANIFEST -S src/main/res "${res_args[@]}" -I $FRAMEWORK \
    -J "$gen" --extra-packages "$extra" -F $T/resources.ap_
# The app's own R is the handwritten one; every id it names must be the packaged table's.
generated=$gen/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MANIFEST | head -1 | tr . /)/R.java
python3 - src/main/java/com/bridalio/vpn/R.java "$generated" <<'EOF'
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind: out[(kind, m.group(1))] = int(m.group(2), 0)
    return out
want, have = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"R.{k}.{n}" for (k, n), v in want.items() if have.get((k, n)) != v]
if bad: sys.exit("R.java ids differ from the packaged resources: " + ", ".join(bad))
EOF
rm -f "$generated"

# Robolectric reads the manifest and resource table from here.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.bridalio.vpn
EOF

# The stand-ins' TLS identity (service.example, updates.example and the trace address), trusted
# by the test JVM.
[ -f $T/stub-tls.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=service.example -ext SAN=dns:service.example,dns:updates.example,ip:1.1.1.1,ip:127.0.0.1 \
    -keystore $T/stub-tls.p12 -storetype PKCS12 -storepass changeit -keypass changeit -noprompt

# The update stand-in's packages: build 17 of this app (update-17.apk) and of another package id
# (other-17.apk), signed like the packaged resources (the installed app under Robolectric) with a
# throwaway key, and build 17 of this app signed with another key, the TLS one (signer-17.apk).
[ -f $T/update-key.p12 ] || keytool -genkeypair -alias update -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=update -keystore $T/update-key.p12 -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
aapt package -f --version-code 17 --replace-version -M $MANIFEST -S src/main/res -I $FRAMEWORK -F $T/update-17.apk
aapt package -f --version-code 17 --replace-version --rename-manifest-package com.bridalio.vpn \
    -M $MANIFEST -S src/main/res -I $FRAMEWORK -F $T/other-17.apk
cp $T/update-17.apk $T/signer-17.apk
for apk in $T/resources.ap_ $T/update-17.apk $T/other-17.apk; do
    jarsigner -keystore $T/update-key.p12 -storepass changeit $apk update >/dev/null
done
jarsigner -keystore $T/stub-tls.p12 -storepass changeit $T/signer-17.apk stub >/dev/null
