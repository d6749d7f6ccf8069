#!/bin/sh
# Builds the stand-ins of the web adapter (see eg_webadapter.h) into <out dir>:
# the adapter eg_webadapter and the JNI libraries libeg_reptr_total.so, libeg_reptr_site.so and
# libeg_reptr_cat.so that WebServerTest, WebSiteTest and WebSiteTransactionTest load (start the
# agent with -Djava.library.path=<out dir>).
# Usage: build.sh <out dir> <java home>
set -e
src=$(dirname "$0")
out=$1
jdk=$2
mkdir -p "$out"
inc="-I$jdk/include -I$jdk/include/linux"
gcc -O2 -Wall -o "$out/eg_webadapter" "$src/eg_webadapter.c"
for lib in total site cat; do
	gcc -O2 -Wall -shared -fPIC $inc -o "$out/libeg_reptr_$lib.so" "$src/eg_reptr_$lib.c" "$src/eg_reptr_common.c"
done
