#!/bin/bash
# Run by Maven at generate-sources: puts the classes of the AARs that Maven resolved on the class
# path (target/classes for main scopes, target/test-classes for test-only ones) and runs Debian's
# aapt for every R class and the binary resources that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
main_aars=$(tr ':' ' ' < $T/aars-main.txt)
res_args=()
packages=()
for aar in $(tr ':' ' ' < $T/aars-test.txt); do
    dir=$T/aars/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dir/classes"
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dir/classes"; done
        rm -rf "$dir/classes/META-INF"
        # aapt v1 takes <item type="id"/> where newer AARs write <id/>
        [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i 's/<id name="\([^"]*\)"[^/]*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    case " $main_aars " in
        *" $aar "*) dest=$T/classes
            if [ -d "$dir/res" ]; then
                res_args+=(-S "$dir/res")
                pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
                # an R class is made only for libraries whose own code reads it
                [ -d "$dir/classes" ] && grep -rqs "${pkg//.//}/R\\$" "$dir/classes" && packages+=("$pkg")
            fi ;;
        *) dest=$T/test-classes ;;
    esac
    [ -d "$dir/classes" ] && cp -r "$dir/classes/." "$dest/"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
    ${extra:+--extra-packages $extra}
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=note.colornote
PROPS
