#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; run by exec-maven-plugin in generate-sources,
# right after maven-dependency-plugin copied the .aar files to <build>/aar-files/<scope>/.
#
#   android-prepare.sh <basedir> <build dir> <package> [extra:packages]
#
# 1. classes.jar (+ libs/*.jar) of every compile/runtime AAR -> <build>/classes
#    and of every test-scoped AAR (androidx.test:monitor, ...) -> <build>/test-classes.
#    The output directories are on Maven's classpaths (kotlinc, javac, surefire) by definition.
# 2. res/ of every AAR + src/main/res -> Debian's aapt (v1) against the API 29 framework-res.apk:
#    <build>/generated-sources/r/**/R.java : R for <package>, the extra packages and every AAR
#                                            package that has resources (same ids everywhere)
#    <build>/resources.ap_                 : compiled resources, loaded by Robolectric
#    <build>/test-classes/com/android/tools/test_config.properties : tells Robolectric where they are
set -euo pipefail
base=$1 build=$2 pkg=$3 extra=${4:-}
framework=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v $tool >/dev/null ||
    { echo "android-prepare.sh: '$tool' missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-prepare.sh: $framework missing: apt-get install -y android-framework-res" >&2; exit 1; }
shopt -s nullglob

# ---------- 1. AAR classes ----------
flatten() {   # flatten <dir with .aar files> <classes dir>
  local src=$1 out=$2 tmp aar name jar km n=0
  mkdir -p "$out"
  tmp=$(mktemp -d)
  for aar in "$src"/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$tmp/$name"
    unzip -qo "$aar" classes.jar 'libs/*.jar' -d "$tmp/$name" 2>/dev/null || [ $? -eq 11 ]  # 11: none there
    # (a Kotlin-multiplatform "root" AAR, e.g. lifecycle-runtime 2.9, has no classes.jar)
    for jar in "$tmp/$name"/classes.jar "$tmp/$name"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # two jars with the same META-INF/x.kotlin_module would overwrite each other: refuse
      for km in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
        if [ -e "$out/$km" ] && ! unzip -p "$jar" "$km" | cmp -s - "$out/$km"; then
          echo "android-prepare.sh: $km of $aar clashes with another AAR's" >&2; exit 1
        fi
      done
      unzip -qo "$jar" -d "$out"
    done
    n=$((n+1))
  done
  rm -rf "$tmp"
  echo "android-prepare.sh: classes of $n AARs -> $out"
}
flatten_all() { local d; for d in "$@"; do [ -d "$d" ] && flatten "$d" "$out_dir"; done; return 0; }
out_dir="$build/classes";      flatten_all "$build/aar-files/compile" "$build/aar-files/runtime"
out_dir="$build/test-classes"; flatten_all "$build/aar-files/test"

# ---------- 2. resources ----------
# res/, AndroidManifest.xml, R.txt of the compile/runtime AARs -> <build>/aar/<name>/
rm -rf "$build/aar" "$build/res-main"
for aar in "$build"/aar-files/compile/*.aar "$build"/aar-files/runtime/*.aar; do
  d="$build/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? -eq 11 ]   # 11: none there
done
cp -r "$base/src/main/res" "$build/res-main"   # fix-ups below must not touch src/

# aapt v1 + API 29 framework-res do not accept everything aapt2 does; rewrite:
#  a) <id name="x"/>  ->  <item type="id" name="x"/>   (activity, lifecycle 2.9, savedstate 1.3, core-viewtree)
find "$build/aar" "$build/res-main" -path '*/values*' -name '*.xml' -print0 |
  xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
#  b) android:X attributes newer than API 29 (android:lStar, API 31, used by androidx.core >= 1.7):
#     in a <declare-styleable> the attr becomes a private attr "android_X", so the library's R field
#     (R.styleable.ColorStateListItem_android_lStar) still exists; <item name="android:X"> style items
#     and android:X="..." XML attributes are dropped.
fw_attrs=$(mktemp); trap 'rm -f "$fw_attrs"' EXIT
aapt dump resources "$framework" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$fw_attrs"
for x in $(grep -rhoE '(<attr name="|<item name="|[[:space:]])android:[A-Za-z0-9_]+("|=)' --include='*.xml' \
             "$build/aar" "$build/res-main" | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u | comm -23 - "$fw_attrs"); do
  files=$(grep -rlE "android:$x\b" --include='*.xml' "$build/aar" "$build/res-main" || true)
  [ -n "$files" ] || continue
  case $x in lStar) fmt=float ;; *) fmt='reference|string|integer|boolean|color|float|dimension|fraction' ;; esac
  echo "android-prepare.sh: android:$x is newer than framework-res (API 29): rewriting $(echo "$files" | wc -l) file(s)"
  echo "$files" | xargs sed -i -E \
    -e "s#<attr name=\"android:$x\"[[:space:]]*/>#<attr name=\"android_$x\" format=\"$fmt\"/>#g" \
    -e "/<item name=\"android:$x\"/d" \
    -e "s#[[:space:]]android:$x=\"[^\"]*\"##g"
done

res_args=(-S "$build/res-main")      # first -S wins on conflicts: ours before the libraries'
[ -n "${ANDROID_EXTRA_RES:-}" ] && res_args+=(-S "$ANDROID_EXTRA_RES")   # the example's layouts (pom.xml profile "example")
packages=()
[ -n "$extra" ] && packages+=("$extra")
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then           # the library has resources: its classes use <its package>.R
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
    [ -n "$p" ] && packages+=("$p")
  fi
done < <(find "$build/aar" -name AndroidManifest.xml | sort)

rm -rf "$build/generated-sources/r"
mkdir -p "$build/generated-sources/r" "$build/assets" "$build/test-classes/com/android/tools" "$build/tmp"
extra_pkgs=$(IFS=:; echo "${packages[*]}")

# --non-constant-id: R fields are not final, as in an AGP library module (no switch on R.id.x)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  -A "$build/assets" \
  -J "$build/generated-sources/r" \
  --custom-package "$pkg" \
  --extra-packages "$extra_pkgs" \
  -F "$build/resources.ap_"


cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$build/assets
android_resource_apk=$build/resources.ap_
android_custom_package=$pkg
PROPS
echo "android-prepare.sh: R for $pkg:$extra_pkgs; resources -> $build/resources.ap_"
