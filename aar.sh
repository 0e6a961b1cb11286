#!/bin/sh
# Called by the build: unpacks the AARs that Maven copied to target/aar, mends what Debian's aapt
# rejects in their res, links them with the app's res, manifest and assets into target/X.ap_ and
# compiles every R, with the AARs' classes, into target/classes.
set -e
T=target; C=$T/classes; S=; P=
mkdir -p $C $T/r
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $C
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/"@id\//"@+id\//g' {} +
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F $T/X.ap_ -J $T/r --extra-packages ${P#:}
javac -nowarn -d $C $(find $T/r -name R.java)
