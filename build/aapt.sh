#!/bin/bash
# Unpacks every AAR: its classes go to target/classes, its res/ is linked with src/main/res into
# target/resources.ap_, and R.java is written for each library package (the app's own R.java lives in
# the sources).
set -e
t=$1 fw=$2
cd "$t/.."
args=(); pkgs=()
mkdir -p "$t/classes" "$t/generated-sources/r"
for f in "$t"/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/classes" && jar xf "$j"); done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # aapt (v1) reads ids only as <item type="id">, and its framework (API 29) has no android:lStar
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); [ -n "$p" ] && pkgs+=("$p"); fi
done
rm -f "$t"/classes/META-INF/*.SF "$t"/classes/META-INF/*.RSA "$t"/classes/META-INF/*.DSA
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
rm -f "$t/generated-sources/r/de/beltevia/media/R.java"  # the app keeps its own committed R.java
