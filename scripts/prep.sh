#!/usr/bin/env bash
# The Android half of the Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks the AARs (target/aars.txt, from dependency:build-classpath) into target/classes, links the app's and the
# AARs' resources with Debian's aapt, compiles the library R classes and writes Robolectric's
# test_config.properties.
set -euo pipefail
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: classes.jar and libs/*.jar into target/classes, res/ kept aside for aapt.
mkdir -p "$T/classes" "$T/aar"
res_args=() pkgs=()
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
    d="$T/aar/$(basename "$aar" .aar)"
    if [ ! -e "$d/.done" ]; then
        rm -rf "$d"
        mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
        done
        if [ -d "$d/res" ]; then
            # aapt1 knows neither aapt2's <id name="x"/> nor API 31's android:lStar.
            find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
                -e '/<attr name="android:lStar"\s*\/>/d' -e '/<item name="android:lStar"/d' {} +
        fi
        touch "$d/.done"
    fi
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

# 2. Resources: the manifest Robolectric reads also declares ComponentActivity (createComposeRule).
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>|' \
    src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
mkdir -p "$T/aapt"
# API 29's framework-res lacks android:dataExtractionRules (API 31): aapt links without it.
sed 's/ *android:dataExtractionRules="[^"]*"//' "$T/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
rm -rf "$T/gen-r"
mkdir -p "$T/gen-r"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M "$T/aapt/AndroidManifest.xml" -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" \
    --custom-package gr.peldero.hellas --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/gen-r" -F "$T/resources.ap_"
# The app keeps its own R.java; the libraries' R classes are compiled here.
rm "$T/gen-r/gr/peldero/hellas/R.java"
core_r="$T/gen-r/androidx/core/R.java"
sed -i 's|public static int ColorStateListItem_lStar=\([0-9]*\);|&\n        public static int ColorStateListItem_android_lStar=\1;|' "$core_r"
javac -nowarn -d "$T/classes" $(find "$T/gen-r" -name R.java)

# 3. Robolectric's view of the app.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=gr.peldero.hellas
EOF
