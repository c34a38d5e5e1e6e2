#!/usr/bin/env bash
# Builds the two JNI shims of this folder with gcc and installs them where System.loadLibrary
# finds them (Debian's JNI folder, on java.library.path for x86-64 and Arm):
#   libg9_jni.so  G.729 for quarivia.g9main, over libbcg729 (apt: libbcg729-dev)
#   libopx64.so   Opus for org.jitsi...opus.Opus, over libopus (apt: libopus-dev); libopx32.so on 32-bit
# Usage: stubs/jni/build.sh [DESTDIR]   (default /usr/lib/jni; needs root there)
set -euo pipefail
cd "$(dirname "$0")"
dest="${1:-/usr/lib/jni}"
jhome="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
bits="$(getconf LONG_BIT)"
flags=(-shared -fPIC -O2 -Wall -I"$jhome/include" -I"$jhome/include/linux")
mkdir -p "$dest"
gcc "${flags[@]}" g9_jni.c -lbcg729 -o "$dest/libg9_jni.so"
gcc "${flags[@]}" opx.c -lopus -o "$dest/libopx${bits}.so"
echo "built $dest/libg9_jni.so $dest/libopx${bits}.so"
