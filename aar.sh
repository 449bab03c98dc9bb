#!/bin/sh
# Lets Maven resolve the AARs that androidx poms name as jars. With "link" and the artifacts
# (pom.xml): unpacks the AARs and links their resources with the app's.
set -e
if [ "$1" != link ]; then
    mvn -B dependency:resolve | sed -n 's/.*dependencies for project [^ ]*//p' |
    grep -o '[^ ,:]*:[^ ,:]*:jar:[^ ,:]*' | sort -u | while IFS=: read g a t v; do
        mvn -B -q dependency:get -Dartifact=$g:$a:$v:aar -Dtransitive=false
        d=~/.m2/repository/$(echo $g | tr . /)/$a/$v/$a-$v
        unzip -p $d.aar classes.jar > $d.jar
    done
    exit
fi
shift
mkdir -p target/aar target/r
for f; do
    a=${f%.*}.aar
    d=target/aar/$(basename $a .aar)
    [ -f $a ] && [ ! -d $d ] || continue
    unzip -qo $a -d $d
    [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
done
# for aapt1
sed -i 's/<id /<item type="id" /g; s|<attr name="android:lStar"/>||g' target/aar/*/res/values/values.xml
p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/*/AndroidManifest.xml | tr '\n' :)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    $(ls -d target/aar/*/res | sed 's/^/-S /') \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.ap_ \
    --extra-packages ${p%:} --custom-package androidx.core
javac -nowarn -d target/classes $(find target/r -name R.java)
