#!/bin/bash
# Rebuilds stubs/mapsdk.jar from the map SDK stand-ins in stubs/java/com (com.amap..., com.baidu...).
# The jar is a system-scoped dependency in pom.xml, so the SDK's main code (and /tmp/regen.sh's
# trial compile, which sees only the dependency classpath) compiles against the stand-ins.
# Run from the project root after editing a stand-in.
set -e
ANDROID=$(find ~/.m2/repository/org/robolectric/android-all -name 'android-all-15-*.jar' | head -1)
OUT=$(mktemp -d)
javac -nowarn --release 17 -encoding UTF-8 -cp "$ANDROID" -d "$OUT" $(find stubs/java/com -name '*.java')
(cd "$OUT" && find . -name '*.class' -exec touch -d '2020-01-01 00:00:00' {} + && jar --create --no-manifest --file mapsdk.jar $(find . -name '*.class' | sort))
mv "$OUT/mapsdk.jar" stubs/mapsdk.jar
rm -rf "$OUT"
