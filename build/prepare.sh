#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the aar and apklib dependencies that javac cannot read,
# and runs aapt over the app's and the libraries' resources (R classes and target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
unpacked=$target/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/generated-sources/indicator"

res_args=()
packages=(com.facebook)
for archive in "$target"/aars/*.aar "$target"/aars/*.apklib; do
    [ -e "$archive" ] || continue
    name=$(basename "$archive")
    dir=$unpacked/${name%.*}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$archive" -d "$dir"
    # Robolectric's own test-scope aars go beside the tests, the app's beside its classes
    classes=$target/classes
    case "$name" in monitor-*|espresso-*) classes=$target/test-classes ;; esac
    # (an apklib's libs/ holds its own old support library: only aars' jars are taken)
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -e $jar && $name == *.aar ]] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -n 1)" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$dir/src/com/viewpagerindicator" ]; then
        mkdir -p "$target/generated-sources/indicator/com/viewpagerindicator"
        cp "$dir"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java \
            "$target/generated-sources/indicator/com/viewpagerindicator/"
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

# the backend stand-in's TLS key and certificate, for the backend's host names (stubs/.../BackendServer.java)
[ -f "$target/backend-tls.p12" ] || keytool -genkeypair -keystore "$target/backend-tls.p12" -storetype PKCS12 \
    -storepass backend -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.rewards.example \
    -ext SAN=dns:app.rewards.example,dns:www.ads.example,dns:www.staging.example,dns:files.example
