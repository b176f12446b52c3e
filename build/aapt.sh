#!/usr/bin/env bash
# Compiles the app's resources together with every AAR's resources using Debian's aapt (v1),
# generates R.java for the app and for every library package (--extra-packages), and puts the
# AARs' classes.jar (+ libs/*.jar) contents on the class path by unpacking them into
# target/classes (main AARs) and target/test-classes (test-only AARs).
#
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the
# .aar files into target/aar-files/{main,test}/.
set -euo pipefail

BASEDIR=${1:?basedir}
TARGET="$BASEDIR/target"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN="$TARGET/generated-sources/r"
APK="$TARGET/resources.ap_"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES" >&2; exit 1; }

# AARs are built for aapt2; aapt v1 rejects two constructs in their values*.xml:
#  - <id name="x"/>                       -> "Found tag id where item is expected"
#  - <attr format="float" name="android:alpha"/> inside declare-styleable
#                                         -> 'Attribute "android:alpha" has already been defined'
normalize_res() {
  local res=$1
  [ -d "$res" ] || return 0
  find "$res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r perl -0pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
    s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>}{<attr name="$1"/>}g;
  '
  declare_ids "$res" "$res/values/zz_aapt1_ids.xml"
}

# aapt v1 fails on forward references such as checkedButton="@id/x" when @+id/x comes later
# ("No resource found that matches the given name"); declaring every id in values fixes that.
declare_ids() { # $1 = res dir to scan, $2 = values file to write
  local ids
  ids=$(grep -rhoE '@\+?id/[A-Za-z0-9_.]+' --include='*.xml' "$1" 2>/dev/null | sed -E 's#@\+?id/##' | sort -u || true)
  [ -n "$ids" ] || return 0
  mkdir -p "$(dirname "$2")"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for i in $ids; do echo "  <item type=\"id\" name=\"$i\"/>"; done
    echo '</resources>'; } > "$2"
}

unpack_classes() { # $1 = aar dir, $2 = destination classes dir
  local d=$1 dest=$2
  mkdir -p "$dest"
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -d "$dest"
  fi
  if [ -d "$d/libs" ]; then
    for j in "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
  fi
}

# unzip the .aar files that maven-dependency-plugin copied
for kind in main test; do
  src="$TARGET/aar-files/$kind"; dst="$TARGET/aars"; [ $kind = test ] && dst="$TARGET/test-aars"
  [ -d "$src" ] || continue
  for f in "$src"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar)
    if [ ! -d "$dst/$n" ] || [ "$f" -nt "$dst/$n" ]; then
      rm -rf "$dst/$n"; mkdir -p "$dst/$n"; unzip -q -o "$f" -d "$dst/$n"
      normalize_res "$dst/$n/res"
    fi
  done
done

RES_ARGS=()
for d in "$TARGET"/aars/*/; do
  d=${d%/}
  unpack_classes "$d" "$TARGET/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
done
if [ -d "$TARGET/test-aars" ]; then
  for d in "$TARGET"/test-aars/*/; do
    unpack_classes "${d%/}" "$TARGET/test-classes"
  done
fi

# aapt v1 writes a full R.java (~2 MB) per extra package; 47 packages made 95 MB of sources.
# Only generate R for the library packages whose bytecode actually references <pkg>.R$<type>
# (the app's R and coil/base/R.java are source files of the app).
EXTRA_LIST=$(grep -rhoaE '[a-z][a-z0-9_]*(/[a-z0-9_]+)+/R\$[a-z]+' "$TARGET/classes" --include='*.class' \
  | sed -E 's#/R\$[a-z]+##; s#/#.#g' | sort -u | grep -vE '^(com.example.bansosbekasi|coil.base)$' | paste -sd: -)

# the app's own layouts may have forward @id references too
declare_ids "$BASEDIR/src/main/res" "$TARGET/generated-res/app-ids/values/ids.xml"

rm -rf "$GEN"; mkdir -p "$GEN"
rm -f "$APK"
set -x  # the aapt command line
"$AAPT" package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" \
  -S "$TARGET/generated-res/app-ids" \
  "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA_LIST" \
  -J "$GEN" \
  -F "$APK"
set +x
# src/main/java/com/example/bansosbekasi/R.java is the app's R: drop the one aapt generates for it
rm -f "$GEN/com/example/bansosbekasi/R.java"
