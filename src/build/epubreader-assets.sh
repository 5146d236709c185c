#!/usr/bin/env bash
# EPUB reader page scripts (run by exec-maven-plugin in generate-sources, before aapt.sh):
# installs the npm packages package.json names (epubjs, jszip; versions pinned by
# package-lock.json) into target/npm and copies their dist files into
# target/generated-assets/epubreader, an asset folder aapt.sh adds next to src/main/assets.
# The fonts the reader offers that a WebView lacks (Georgia, HelveticaNeue, Times New Roman) are
# copies of a font this machine has (DejaVu), under the given name, in .../epubreader/fonts.
# usage: epubreader-assets.sh <basedir> <build-dir>
set -euo pipefail
basedir=$1; target=$2
out=$target/generated-assets/epubreader; npmdir=$target/npm
fonts=/usr/share/fonts/truetype/dejavu
if [ -f "$fonts/DejaVuSerif.ttf" ] && [ -f "$fonts/DejaVuSans.ttf" ] && [ ! -f "$out/fonts/HelveticaNeue.ttf" ]; then
  mkdir -p "$out/fonts"
  cp "$fonts/DejaVuSerif.ttf" "$out/fonts/Georgia.ttf"
  cp "$fonts/DejaVuSerif.ttf" "$out/fonts/TimesNewRoman.ttf"
  cp "$fonts/DejaVuSans.ttf" "$out/fonts/HelveticaNeue.ttf"
fi
if [ -f "$out/epub.min.js" ] && [ -f "$out/jszip.min.js" ] && cmp -s "$basedir/package-lock.json" "$npmdir/package-lock.json"; then
  exit 0
fi
if ! command -v npm >/dev/null; then
  echo "epubreader: npm not found, the EPUB reader page will lack epub.js" >&2; exit 0
fi
mkdir -p "$npmdir" "$out"
cp "$basedir/package.json" "$basedir/package-lock.json" "$npmdir/"
npm ci --prefix "$npmdir" --ignore-scripts --no-audit --no-fund --prefer-offline --loglevel=error >&2
cp "$npmdir/node_modules/epubjs/dist/epub.min.js" "$npmdir/node_modules/jszip/dist/jszip.min.js" "$out/"
echo "epubreader: epub.min.js, jszip.min.js -> $out"
