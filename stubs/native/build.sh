# Builds each stubs/native/NAME.c (a plain stand-in for a native library that can't be had)
# into OUT/libNAME.so, which the tests and the example load through java.library.path.
set -e
out=$1; jdk=$2; mkdir -p "$out"
for c in "$(dirname "$0")"/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$(basename "$c" .c).so" "$c"
done
