#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run by the pom in generate-sources:
# unpacks the AARs (classes into target/classes, test AARs into target/test-classes), runs Debian's
# aapt once over the app's resources and every AAR's res/ (R classes for all packages, resources.ap_
# for Robolectric) and writes app.BuildConfig.
# Usage: android-build.sh <basedir> <build dir> <flavor> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 flavor=$3 framework=$4
gen=$target/generated-sources/android
unpacked=$target/aar-unpacked
rm -rf "$gen" "$unpacked"
mkdir -p "$gen/app" "$unpacked" "$target/classes" "$target/test-classes"

# The app's own R packages; the manifest package is com.briledor.android.store
packages=app:com.briledor.android.store.internal:com.briledor.android.library:app.android.library.common
packages=$packages:app.shared.android.module.dock:com.briledor.android.module.docktablet
res_dirs=()

unpack() { # <aar> <classes dir>
    local dir=$unpacked/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ]; then
        # aapt v1 refuses a format on an android: attribute inside a declare-styleable
        find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -pi -e \
            's/<attr\b[^>]*>/my $a = $&; $a =~ m#name="android:# ? $a =~ s#\s+format="[^"]*"##r : $a/ge' {} +
        res_dirs+=(-S "$dir/res")
    fi
}

for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages"

cat > "$gen/app/BuildConfig.java" <<JAVA
package app;

public final class BuildConfig {
    public static final String FLAVOR = "$flavor";
}
JAVA
