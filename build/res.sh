#!/usr/bin/env bash
# Links src/main/AndroidManifest.xml, src/main/res and src/main/assets with Debian's aapt (v1) against
# API 29's framework-res and the AARs' resources, fails when an id in the first commit's R.java is not
# the id aapt assigns, and unpacks the AARs' classes onto the class paths. Run by Maven (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target A=target/aar
mkdir -p $T/gen $T/classes $T/test-classes
res=() pkgs=()
for aar in $A/main/*.aar $A/test/*.aar; do
  name=$(basename "$aar" .aar) scope=$(basename "$(dirname "$aar")")
  if [ $scope = test ] && [ -f $A/main/$name.aar ]; then continue; fi
  d=$A/x/$name; mkdir -p $d; unzip -qo "$aar" -d $d
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ $scope = main ] && [ -d $d/res ] || continue
  # aapt v1 rejects aapt2's <id name="x"/> in values files.
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' {} +
  res+=(-S $d/res)
  pkgs+=("$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
done
bc=src/main/java/dev/mai/android/BuildConfig.java
field() { sed -n -E "s/.* $1 = \"?([^\";]*)\"?;.*/\1/p" $bc; }
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --rename-manifest-package "$(field APPLICATION_ID)" --version-code "$(field VERSION_CODE)" \
  --version-name "$(field VERSION_NAME)" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/app.ap_
# "type name id" for every int field of an R.java.
ids() { sed -E -n 's/.*class ([a-z]+) *\{.*/C \1/p; s/.*int ([A-Za-z0-9_]+) *= *(0x[0-9a-fA-F]+);.*/\1 \2/p' "$1" |
  awk '$1 == "C" { t = $2; next } { print t, $1, $2 }' | sort; }
missing=$(comm -23 <(ids src/main/java/dev/mai/android/R.java) <(ids $T/gen/dev/mai/android/R.java))
if [ -n "$missing" ]; then echo "R.java ids that aapt did not assign:"; echo "$missing"; exit 1; fi
# The first commit's R.java is the one compiled.
rm $T/gen/dev/mai/android/R.java
