#!/bin/sh
# Build helper called by exec-maven-plugin in phase generate-sources, in this order:
#   aars JAVA_HOME AAR_DIR CLASSES_DIR LIB...
#       unzip every AAR_DIR/NAME.aar into AAR_DIR/NAME/, then extract the classes.jar
#       of each listed LIB into CLASSES_DIR (target/classes), which puts those
#       classes on the compile and test class paths.
#   res FRAMEWORK_APK MANIFEST ASSETS_DIR R_JAVA_DIR RES_APK EXTRA_PACKAGES RES_DIR...
#       aapt: R.java for the app package and for EXTRA_PACKAGES (colon-separated),
#       plus the binary resources apk (resources.arsc, compiled XML, assets/) that
#       Robolectric loads. RES_DIRs are given highest priority first (app res, then
#       each library's res); empty or missing RES_DIRs and ASSETS_DIR are skipped.
#   jni JAVA_HOME OUT_SO C_SOURCE...
#       gcc: plain shared library, no architecture-specific flags.
set -eu

cmd=$1; shift
case "$cmd" in
res)
    framework=$1 manifest=$2 assets=$3 rdir=$4 apk=$5 extra=$6
    shift 6
    command -v aapt >/dev/null 2>&1 || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
    [ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }
    set -- "$@" --                      # marker: rebuild "$@" as -S options
    while [ "$1" != -- ]; do
        if [ -d "$1" ] && [ -n "$(ls -A "$1")" ]; then set -- "$@" -S "$1"; fi
        shift
    done
    shift
    if [ -d "$assets" ]; then set -- -A "$assets" "$@"; fi
    rm -rf "$rdir"
    mkdir -p "$rdir" "$(dirname "$apk")"
    log="$(dirname "$apk")/aapt.log"
    status=0
    aapt package -f -m --auto-add-overlay \
        -M "$manifest" \
        -I "$framework" \
        "$@" \
        -J "$rdir" \
        --extra-packages "$extra" \
        -F "$apk" 2>"$log" || status=$?
    # ABS's PNGs make libpng warn about their sRGB profile: harmless, hide it
    grep -v 'libpng warning: iCCP: known incorrect sRGB profile' "$log" >&2 || true
    exit $status
    ;;
aars)
    jhome=$1 aardir=$2 classes=$3
    shift 3
    for aar in "$aardir"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        mkdir -p "$dir"
        (cd "$dir" && "$jhome/bin/jar" xf "$aar")
    done
    mkdir -p "$classes"
    for lib in "$@"; do
        (cd "$classes" && "$jhome/bin/jar" xf "$aardir/$lib/classes.jar")
    done
    rm -f "$classes/META-INF/MANIFEST.MF"      # the jar plugin writes its own
    rmdir "$classes/META-INF" 2>/dev/null || true
    ;;
jni)
    jhome=$1 out=$2
    shift 2
    mkdir -p "$(dirname "$out")"
    gcc -shared -fPIC -O2 -Wall \
        -I"$jhome/include" -I"$jhome/include/linux" \
        -o "$out" "$@"
    ;;
*)
    echo "usage: $0 aars|res|jni ..." >&2
    exit 2
    ;;
esac
