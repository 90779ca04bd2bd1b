#!/bin/sh
# Build step (run by maven-antrun with every AAR): unpacks each AAR, puts its classes into
# target/classes, and runs Debian's aapt over src/main/res and the AARs' res into R classes and
# target/app.apk, the resources that Robolectric loads.
set -e
T=target
rm -rf $T/aar $T/r
mkdir -p $T/aar $T/r $T/classes
RES=""
PKGS=""
for a in "$@"; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
# Library resources that aapt v1 rejects.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $T/aar -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $RES --extra-packages "${PKGS#:}" -J $T/r -F $T/app.apk
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
