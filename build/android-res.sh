#!/bin/sh
# Unpack the AARs copied by maven-dependency-plugin: classes.jar onto the class
# path, res/ into aapt, which writes R for the app and each library + app.ap_.
set -e
cd target
mkdir -p aar r
S= P=
for a in dependency/*/*.aar; do
  d=aar/$(basename $a .aar); unzip -qo $a -d $d
  case $a in */test/*) o=test-classes;; *) o=classes
    [ -d $d/res ] && S="$S -S $d/res"
    P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml);;
  esac
  unzip -qo $d/classes.jar -d $o
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ --extra-packages ${P#:}
javac -d classes $(find r -name '*.java')
