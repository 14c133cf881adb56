#!/bin/bash
# Builds the JNI stand-ins: every stubs/native/*.c into OUTDIR/lib<name>.so. Usage: bash stubs/native/build.sh OUTDIR
set -e
OUT=${1:?usage: build.sh OUTDIR}
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
mkdir -p "$OUT"
for c in "$(dirname "$0")"/*.c; do
	gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$OUT/lib$(basename "$c" .c).so" "$c"
done
