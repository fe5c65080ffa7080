#!/usr/bin/env bash
# Stand-in setup, not part of the program: lays into DEPOT what Main needs of the code model on a
# machine that is not macOS: the four stand-in bundle jars from target/plugins in the plugins folder
# under Main's bundleRoot, and the ActionScript 3.0 lib folder that GetPlayerPaths lists. Main joins
# its paths with backslashes there, so each is a single name that starts with DEPOT's own name.
# Usage: bash stubs/depot.sh DEPOT   (after mvn -B package)
set -e
[ $# -eq 1 ] || { echo "usage: $0 DEPOT" >&2; exit 2; }
target="$(cd "$(dirname "$0")/.." && pwd)/target/plugins"
plugins="$1"'\src\authortool\CodeView\CodeModel\Configuration\CodeModel\plugins'
mkdir -p "$plugins" "$1"'\cfg\Not Localized\All Language\All OS Not Localized\Common\Configuration\ActionScript 3.0\'
cp "$target"/*.jar "$plugins"/
