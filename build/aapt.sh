#!/usr/bin/env bash
# Android resources without Gradle: unpacks each AAR's classes onto the class path (target/classes),
# merges the app's res with every AAR's res through Debian's aapt and writes R for the app and for
# each library package, plus target/resources.ap_ that Robolectric reads (test_config.properties).
# Argument: the AAR paths, colon-separated (maven-dependency-plugin build-classpath, includeTypes=aar).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${AAPT_OUT:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
resargs=(-S src/main/res)
packages=()
IFS=: read -ra aars <<< "${1:-}"
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  d="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x "META-INF/*" 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name=".."/> in values nor a format on a redefined android: attr.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    resargs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resargs[@]}" -A src/main/assets \
  -I "$FRAMEWORK" ${extra:+--extra-packages "$extra"} -J "$T/generated-sources/r" -F "$T/resources.ap_"
