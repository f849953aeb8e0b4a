#!/usr/bin/env bash
# Run by maven-antrun-plugin (phase generate-sources) after maven-dependency-plugin copied the AARs
# to target/aar (compile scope) and target/aar-test (test scope, e.g. androidx.test:monitor). It
#   1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes),
#   2. runs Debian's aapt (v1) over src/main/res + every main AAR's res/ -> target/android/resources.ap_
#      and R.java for the app package and for each library package whose AAR has a non-empty R.txt
#      (target/generated-sources/aapt), so library R ids match the table Robolectric loads,
#   3. writes com/android/tools/test_config.properties (the keys Robolectric 4.18.1 reads).
# Usage: tools/prepare-android.sh <basedir> <builddir> <app package> [<more R packages, colon-separated>]
set -euo pipefail
BASE=$1 T=$2 PKG=$3 MORE=${4:-}
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

X=$T/aar-exploded GEN=$T/generated-sources/aapt OUT=$T/android
rm -rf "$X" "$GEN" "$OUT"; mkdir -p "$X" "$GEN" "$OUT" "$T/classes" "$T/test-classes"

unpack_classes() {  # $1 = exploded AAR dir, $2 = class output dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}

res_args=() pkgs=()
for aar in "$T"/aar/*.aar; do
  [ -f "$aar" ] || continue
  d=$X/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$T/classes"
  if [ -d "$d/res" ]; then
    # Make modern AAR values digestible for aapt v1 (Android 10):
    #  - <id name="x"/> (activity, lifecycle, savedstate) -> <item type="id" name="x"/>
    #  - format="..." on android: attrs inside declare-styleable (constraintlayout) -> dropped
    #  - android:lStar (API 31, absent from API-29 framework-res; core >= 1.7) -> a local attr named
    #    android_lStar, which keeps the field R.styleable.ColorStateListItem_android_lStar that
    #    ColorStateListInflaterCompat reads on SDK >= 31 (deleting it gives NoSuchFieldError).
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d=$X/test-$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$T/test-classes"
done

assets=(); if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
if [ -n "$MORE" ]; then pkgs+=($(echo "$MORE" | tr ':' ' ')); fi
extra=(); if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
# First -S wins, so the app's own res overrides library res.
"$AAPT" package -f -m --auto-add-overlay --custom-package "$PKG" \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$GEN" "${extra[@]}" -F "$OUT/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
