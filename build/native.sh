#!/usr/bin/env bash
# process-test-classes: builds each native stand-in of stubs/native (one C file a library) for the
# JVM that runs the tests, into target/native (surefire's java.library.path).
# usage: native.sh <basedir> <target dir> <java.home>
set -euo pipefail
out="$2/native"
mkdir -p "$out"
for c in "$1"/stubs/native/*.c; do
  gcc -shared -fPIC -I"$3/include" -I"$3/include/linux" -o "$out/lib$(basename "$c" .c).so" "$c"
done
