#!/bin/bash
# Run by exec-maven-plugin in generate-sources (see ../pom.xml):
#  1. unpacks each AAR, puts its classes.jar and libs/*.jar into target/classes;
#  2. compiles the app's res and every AAR's res with Debian's aapt v1 into target/resources.ap_ and one R.java
#     per package (target/generated-sources/r), working around aapt v1's quirks;
#  3. writes com/android/tools/test_config.properties, where Robolectric finds the manifest and resource apk.
# Usage: build-res.sh BASEDIR TARGETDIR AAR_FILES(colon separated)
set -euo pipefail
base=$1 target=$2 aars=${3:-}
manifest=$base/src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes aarDir=$target/aar gen=$target/generated-sources/r
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "build-res: $tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "build-res: $framework missing: apt-get install android-framework-res" >&2; exit 1; }
[ -f "$manifest" ] || { echo "build-res: $manifest missing" >&2; exit 1; }

# aapt v1 quirks in values: <id name="x"/> -> <item type="id" name="x"/>; no format= on android: attrs.
fix_values() {
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s/<id(\s+name="[^"]*")\s*\/>/<item type="id"$1\/>/g;
    s/<id(\s+name="[^"]*")\s*>\s*<\/id>/<item type="id"$1\/>/g;
    s/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/$1/g;
    s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;'
}

# 1. AARs, unpacked again only when the list changes.
mkdir -p "$classes"
IFS=: read -ra aarList <<< "$aars"
if [ ! -f "$aarDir/list" ] || [ "$(cat "$aarDir/list")" != "$aars" ] || [ ! -d "$classes/androidx" ]; then
  rm -rf "$aarDir"; mkdir -p "$aarDir"
  i=0
  for aar in "${aarList[@]}"; do
    i=$((i + 1)); d=$aarDir/$(printf %03d $i)-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -d "$d/res" ] && fix_values "$d/res"
  done
  printf %s "$aars" > "$aarDir/list"
fi

# 2. Resources.
appPkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
[ -n "$appPkg" ] || { echo "build-res: no package= in $manifest" >&2; exit 1; }

# Skipped when the manifest, res, assets, AAR list and this script are as at the last run (R.java untouched, so
# javac has nothing to redo).
stamp=$target/res/inputs.sha1
inputDirs=("$manifest")
for d in "$base/src/main/res" "$base/src/main/assets"; do [ -d "$d" ] && inputDirs+=("$d"); done
inputs=$( { printf '%s\n' "$aars"; sha1sum "$0"; find "${inputDirs[@]}" -type f -print0 | sort -z | xargs -0 sha1sum; } | sha1sum)
build_resources() {
  # The app's res is compiled from a copy: aapt v1 knows no res/navigation, so navigation*/ becomes xml*/ and
  # @navigation/ becomes @xml/; R.navigation is added to the app's R.java below with the same ids.
  appRes=$target/res/app idsRes=$target/res/ids
  rm -rf "$target/res"; mkdir -p "$appRes" "$idsRes/values"
  navNames=()
  if [ -d "$base/src/main/res" ]; then
    cp -r "$base/src/main/res/." "$appRes/"
    for nav in "$appRes"/navigation*; do
      [ -d "$nav" ] || continue
      xml=$appRes/xml${nav#"$appRes"/navigation}
      mkdir -p "$xml"
      for f in "$nav"/*; do
        [ -e "$xml/$(basename "$f")" ] && { echo "build-res: res/$(basename "$nav")/$(basename "$f") clashes with res/xml" >&2; exit 1; }
        navNames+=("$(basename "${f%.*}")")
        mv "$f" "$xml/"
      done
      rmdir "$nav"
    done
    { grep -rlZ '@navigation/' "$appRes" || true; } | xargs -0 -r sed -i 's#@navigation/#@xml/#g'
    fix_values "$appRes"
  fi

  # aapt v1 fails on an @id/x met before its @+id/x: declare every id (AARs' R.txt, the app's @+id) up front.
  resArgs=(-S "$appRes")
  extra=()
  for d in "$aarDir"/*/; do
    d=${d%/}
    [ -d "$d/res" ] && resArgs+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && [ "$pkg" != "$appPkg" ] && extra+=("$pkg")
    fi
  done
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    {
      { cat "$aarDir"/*/R.txt 2>/dev/null || true; } | awk '$2 == "id" { print $3 }'
      { grep -rhoE '@\+id/[A-Za-z0-9_]+' "$appRes" || true; } | sed 's#@+id/##'
    } | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
    echo '</resources>'
  } > "$idsRes/values/ids.xml"
  resArgs+=(-S "$idsRes")

  assetArgs=()
  [ -d "$base/src/main/assets" ] && assetArgs=(-A "$base/src/main/assets")
  extraArgs=()
  [ ${#extra[@]} -gt 0 ] && extraArgs=(--extra-packages "$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd:)")

  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay -M "$manifest" "${resArgs[@]}" "${assetArgs[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" --output-text-symbols "$target" "${extraArgs[@]}"

  if [ ${#navNames[@]} -gt 0 ]; then
    rJava=$gen/${appPkg//.//}/R.java
    nav="    public static final class navigation {"$'\n'
    for n in $(printf '%s\n' "${navNames[@]}" | sort -u); do
      id=$(awk -v n="$n" '$1 == "int" && $2 == "xml" && $3 == n { print $4 }' "$target/R.txt")
      nav+="        public static final int $n=$id;"$'\n'
    done
    nav+="    }"$'\n'
    NAV=$nav perl -0pi -e 's/\}\s*\z/$ENV{NAV}}\n/' "$rJava"
  fi
  printf '%s\n' "$inputs" > "$stamp"
}
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$inputs" ] && [ -f "$target/resources.ap_" ] && [ -d "$gen" ]; then
  echo "build-res: resources up to date"
else
  build_resources
fi

# 3. Where Robolectric finds the manifest and the resource apk (it reads exactly these three keys).
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$appPkg
EOF
