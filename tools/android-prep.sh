#!/usr/bin/env bash
# Android steps Maven can't do by itself. Called by exec-maven-plugin at generate-sources:
#   android-prep.sh <project basedir> <build directory>
# 1. unpack classes.jar (+ libs/*.jar) of every AAR copied by maven-dependency-plugin
#    (target/aar/main -> target/classes, target/aar/test -> target/test-classes)
# 2. aapt: app res + all AAR res -> target/resources.ap_ and R.java for the app and
#    for every library package (library bytecode reads androidx.core.R$id etc. at run time)
# 3. com/android/tools/test_config.properties so Robolectric finds manifest and resources
# 0. (first) the sources the build compiles: src/main/java and stubs/ into target/src-build,
#    less every path named in build-excluded.txt (one path a line, "# reason" after it)
set -euo pipefail
base=$1; target=$2

src=$target/src-build
rm -rf "$src"; mkdir -p "$src"
cp -r "$base/src/main/java/." "$src/"
[ -d "$base/stubs" ] && cp -r "$base/stubs/." "$src/"
if [ -f "$base/build-excluded.txt" ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$base/build-excluded.txt" | while read -r path || [ -n "$path" ]; do
    rel=${path#src/main/java/}; rel=${rel#stubs/}
    [ -e "$src/$rel" ] || { echo "android-prep: excluded path not found: $path" >&2; exit 1; }
    rm -rf "${src:?}/$rel"
  done
fi
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
# The app is installed under its application id (BuildConfig's), R stays in the manifest's package.
app_id=$(sed -n 's/.*APPLICATION_ID = "\([^"]*\)".*/\1/p' "$base/src/main/java/${app_pkg//.//}/BuildConfig.java")
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-prep: '$tool' missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "android-prep: $fw missing: apt-get install android-framework-res" >&2; exit 1; }

x=$target/aar-x; gen=$target/generated-sources/aapt
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$target/classes" "$target/test-classes"
res=(); pkgs=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    rm -f "$out/module-info.class"
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 10 predates the <id name=".."/> shorthand that AARs use,
      # and the framework attribute android:lStar (API 31; framework-res.apk is API 29)
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -e 's/<id /<item type="id" /g' -e '/<attr name="android:lStar"/d' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$fw" -m -J "$gen" --extra-packages "$extra" --rename-manifest-package "$app_id" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-prep: $(ls "$target/aar/main" | wc -l) main AARs, $(ls "$target/aar/test" 2>/dev/null | wc -l) test AARs, R for $(echo "$extra" | tr : '\n' | wc -l) library packages"
