#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) in generate-sources: unpacks the AARs that
# dependency:build-classpath listed, puts their classes on the class paths, makes R and the
# resources apk with Debian's aapt, and tells Robolectric where they are.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
pkgs=()
n=0
for a in $(tr ':' ' ' < $t/aars.txt); do
    n=$((n + 1))
    d=$t/aar/$n
    unzip -qo "$a" -d $d
    case "$a" in
        */androidx/test/*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $out; fi
    if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
        res+=(-S $d/res)
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obtalor.babymagicalvideomakerwithmusic
END
