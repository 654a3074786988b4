#!/bin/sh
# Starts Main.PPM in MicroEmulator's window. The phone's files (JSR-75 roots c/ and e/) are
# phone/files, its record stores and MicroEmulator's own settings are under phone/home.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
HOME_DIR="$PWD/phone/home"
mkdir -p "$HOME_DIR/.microemulator" phone/files/c phone/files/e
cat > "$HOME_DIR/.microemulator/config2.xml" <<XML
<config><extensions><extension>
<className>org.microemu.cldc.file.FileSystem</className>
<properties><property name="fsRoot" value="$PWD/phone/files"/></properties>
</extension></extensions></config>
XML
exec java -Xss16m -Duser.home="$HOME_DIR" -cp "target/classes:device:$(cat target/cp.txt)" \
  org.microemu.app.Main --usesystemclassloader --propertiesjad PPM.jad --device ppm/device.xml \
  --rms file Main.PPM
