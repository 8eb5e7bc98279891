#!/usr/bin/env bash
# The resource step of the build, run by exec-maven-plugin at generate-sources.
#   aapt.sh BASEDIR TARGET PACKAGE FRAMEWORK_RES_APK
# Reads TARGET/aar/main.path and TARGET/aar/test.path (':'-separated .aar paths written by
# dependency:build-classpath, in Maven's resolution order, i.e. pre-order of the dependency tree).
#  1. explodes every .aar into TARGET/aar/x/<name>
#  2. puts each main AAR's classes.jar (and libs/*.jar) into TARGET/classes, each test AAR's into
#     TARGET/test-classes (Maven leaves .aar off every class path)
#  3. runs Debian's aapt (v1) over src/main/res plus every AAR's res/ (the first -S wins a clash, so the
#     app's res go first; among these AARs only two colours clash, with identical values),
#     writing R.java for the app package and for each AAR package (same ids) to
#     TARGET/generated-sources/r and the binary resource package to TARGET/resources.ap_
set -euo pipefail

basedir=$1 target=$2 pkg=$3 fwres=$4
aardir=$target/aar
gen=$target/generated-sources/r
apk=$target/resources.ap_
manifest=$basedir/src/main/AndroidManifest.xml
res=$basedir/src/main/res

for tool in aapt unzip md5sum; do
  command -v $tool >/dev/null || { echo "aapt.sh: $tool not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$fwres" ] || { echo "aapt.sh: $fwres missing (apt-get install -y android-framework-res)" >&2; exit 1; }

# explode AAR $1 into a directory (name made unique: android.arch.core:runtime and
# android.arch.lifecycle:runtime are both runtime-1.1.1.aar); print that directory
explode() {
  local aar=$1 dir
  dir=$aardir/x/$(basename "$aar" .aar)-$(printf %s "$aar" | md5sum | cut -c1-8)
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    touch "$dir/.done"
  fi
  printf '%s\n' "$dir"
}

# copy an exploded AAR's classes into class directory $2 (once per AAR per class directory)
add_classes() {
  local dir=$1 out=$2 stamp jar
  stamp=$out/.aar-$(basename "$dir")
  [ -f "$stamp" ] && [ ! "$dir/.done" -nt "$stamp" ] && return 0
  mkdir -p "$out"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  rm -f "$out/META-INF/MANIFEST.MF"
  touch "$stamp"
}

# the test JVM's java.io.tmpdir (surefire argLine): Robolectric unpacks ~190 MB of native-runtime
# assets (fonts, ICU data) there; it must exist before the JVM starts
mkdir -p "$target/tmp"

split() { [ -f "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }

mapfile -t main_aars < <(split "$aardir/main.path")
mapfile -t test_aars < <(split "$aardir/test.path")

resargs=(-S "$res")
extra=()
for aar in "${main_aars[@]}"; do
  dir=$(explode "$aar")
  add_classes "$dir" "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
  fi
  # code in an AAR reads <its manifest package>.R, which the AAR does not ship: have aapt write one
  # (same ids as the app's R) for every AAR with a non-empty R.txt
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    # (support-vector-drawable and animated-vector-drawable share one package)
    if [ -n "$p" ] && [ "$p" != "$pkg" ] && [[ " ${extra[*]} " != *" $p "* ]]; then extra+=("$p"); fi
  fi
done
for aar in "${test_aars[@]}"; do
  add_classes "$(explode "$aar")" "$target/test-classes"
done

# skip aapt when nothing it reads changed since the last run
inputs=$aardir/aapt.inputs
printf '%s\n' "${resargs[@]}" "${extra[@]}" "$fwres" > "$inputs.new"
if [ -f "$apk" ] && [ -d "$gen" ] && cmp -s "$inputs.new" "$inputs" \
   && [ -z "$(find "$manifest" "$res" -newer "$apk" -print -quit)" ]; then
  rm -f "$inputs.new"
  echo "aapt.sh: resources up to date"
  exit 0
fi

rm -rf "$gen" && mkdir -p "$gen"
rm -f "$apk"
extra_csv=$(IFS=:; echo "${extra[*]}")
echo "aapt.sh: aapt over $(( ${#resargs[@]} / 2 )) res folders; R for $pkg + ${#extra[@]} library packages"
aapt package -f -m \
  -M "$manifest" \
  -I "$fwres" \
  "${resargs[@]}" \
  --auto-add-overlay \
  --extra-packages "$extra_csv" \
  -J "$gen" \
  -F "$apk"
mv "$inputs.new" "$inputs"
