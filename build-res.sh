#!/usr/bin/env bash
# Runs at generate-sources, after maven-dependency-plugin copied the AARs to
# target/aar/{main,test}/*.aar. It:
#  1. unzips each AAR's classes.jar + libs/*.jar into target/classes (main) or
#     target/test-classes (test scope), so kotlinc, javac and surefire see them;
#  2. runs Debian's aapt: R.java for com.milavio + every AAR package, and a
#     resources apk for Robolectric's binary resource mode;
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target
FW=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

res_args=(); pkgs=(); seen=" "

for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for a in "$T"/aar/$scope/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}/; rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ $scope = main ] || continue
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
    [ -n "$p" ] && [ "$p" != com.milavio ] && pkgs+=("$p")
    [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ] || continue
    # androidx core 1.0.0 ships a res tree identical to support-compat 28.0.0;
    # aapt 1 rejects the repeated enum attrs, so feed each distinct tree once.
    h=$(cd "$d"res && find . -type f -exec sha1sum {} + | sort | sha1sum | cut -c1-40)
    case "$seen" in *" $h "*) continue;; esac
    seen="$seen$h "; res_args+=(-S "$d"res)
  done
  rm -f "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# com/milavio/Manifest.java is the project's own: drop the copy aapt writes for the declared permission
rm -f "$T/generated-sources/r/com/milavio/Manifest.java"

cfg=$T/test-classes/com/android/tools; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.milavio
PROPS
