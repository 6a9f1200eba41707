#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, links the app's
# resources with theirs through Debian's aapt into the resource APK that Robolectric reads, and writes the
# libraries' R classes. The app's own R stays src/main/java/com/mivato/taskhub/R.java (public.xml pins it).
set -euo pipefail
out=$1
cd "$(dirname "$0")/.."
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

# unpack <aar folder> <classes folder> [folder of AARs to skip]
unpack() {
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        if [ -n "${3:-}" ] && [ -e "$3/$name.aar" ]; then continue; fi
        dir="$1/$name"
        if [ ! -d "$dir" ]; then
            unzip -qo "$aar" -d "$dir"
            # aapt 1 knows no <id> tag
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$out/aars/main" "$out/classes"
unpack "$out/aars/test" "$out/test-classes" "$out/aars/main"

res=() packages=()
for dir in $(ls -d "$out"/aars/main/*/ | sort); do
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -A stubs/assets -S src/main/res "${res[@]}" \
    -J "$out/generated-sources/r" -F "$out/taskhub.ap_" --extra-packages "$extra"
# The app's R is the hand-kept one in src/main/java.
rm -f "$out/generated-sources/r/com/mivato/taskhub/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/taskhub.ap_
android_custom_package=com.mivato.taskhub
PROPS
