#!/usr/bin/env bash
# Android build steps Maven can't do by itself (called from maven-antrun-plugin).
#
#   android-build.sh main <basedir> <target>
#       explodes target/aar/main/*.aar (copied there by maven-dependency-plugin), unzips each AAR's
#       classes.jar and libs/*.jar into target/classes, then runs aapt (v1) to generate R.java for the
#       app package and every library package (same ids) plus target/resources.ap_ for Robolectric.
#   android-build.sh test <basedir> <target>
#       same class unpacking for test-scope AARs (androidx.test:monitor ...) into target/test-classes.
set -euo pipefail
MODE=$1
BASEDIR=$2
OUT=$3

extract() { # extract <zip> <destdir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

explode_aars() { # explode_aars <dir with *.aar> <classes dir>
  local dir=$1 classes=$2 aar d j
  shopt -s nullglob
  for aar in "$dir"/*.aar; do
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"
      extract "$aar" "$d"
      touch "$d"
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      extract "$j" "$classes"
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
}

case "$MODE" in
  test)
    explode_aars "$OUT/aar/test" "$OUT/test-classes"
    exit 0 ;;
  main) ;;
  *) echo "usage: $0 main|test <basedir> <target>" >&2; exit 2 ;;
esac

explode_aars "$OUT/aar/main" "$OUT/classes"

FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
RDIR=$OUT/generated-sources/r
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

res_args=(-S "$BASEDIR/src/main/res")     # first -S wins on conflicts
pkgs=()
for d in "$OUT"/aar/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")

rm -rf "$RDIR"
mkdir -p "$RDIR"
# NB: no --no-crunch: it also skips 9-patch compilation (no npTc chunk -> 9-patches load as plain bitmaps)
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$RDIR" \
  -F "$OUT/resources.ap_"
