#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that copy-dependencies left in target/aar
# (classes into target/classes, or target/test-classes for test-only ones), links src/main/res
# with theirs by Debian's aapt into target/resources.ap_, and writes the library R classes to
# target/generated-sources/r. The committed R.java files are the ones compiled.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
r=$t/generated-sources/r
rm -rf $t/aar/x $r
mkdir -p $t/aar/x $t/classes $t/test-classes $r
res=(-S src/main/res)
packages=()
for aar in $t/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar/x/$name
  unzip -qo "$aar" -d "$x"
  out=$t/test-classes
  [ -e $t/aar/main/$name.aar ] && out=$t/classes
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  [ $out = $t/classes ] || continue
  if [ -d "$x/res" ]; then
    # aapt v1 reads neither <id name=""/> nor API 31's android:lStar.
    find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's|<id name=|<item type="id" name=|g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$x/res")
  fi
  [ -s "$x/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-crunch \
  -M src/main/AndroidManifest.xml -I $fw -F $t/resources.ap_ -J $r "${res[@]}" --extra-packages "$extra"
rm $r/com/selremex/apk/R.java $r/androidx/recyclerview/R.java
# aapt put the anims at type 0x04 and attr at 0x01; the committed ids want them the other way.
java build/SwapTypes.java $t/resources.ap_
find $r -name R.java -exec sed -i -e 's/0x7f01/0x7fXX/g' -e 's/0x7f04/0x7f01/g' -e 's/0x7fXX/0x7f04/g' {} +
# core reads ColorStateListItem_android_lStar, which went with the dropped attr: give it lStar's.
lstar=$(sed -n 's/.*ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' $r/androidx/core/R.java)
sed -i "s/\(public static final class styleable {\)/\1 public static int ColorStateListItem_android_lStar=$lstar;/" \
  $r/androidx/core/R.java
