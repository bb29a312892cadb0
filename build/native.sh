#!/usr/bin/env bash
# Builds the native library stand-in (stubs/native) into target/native, where ServiceToolWrapper
# loads it from: libservice_tool_async.so and an empty libservicetoollib.so.
set -euo pipefail
cd "$(dirname "$0")/.."
JDK=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
  stubs/native/service_tool_async.c -o target/native/libservice_tool_async.so -lpthread
echo "" | gcc -shared -fPIC -x c - -o target/native/libservicetoollib.so
