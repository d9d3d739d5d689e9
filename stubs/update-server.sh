#!/usr/bin/env bash
# Stand-in for the game's update server, which this project does not rebuild.
# Writes DIR/version.json (buildId, and path, size and SHA-256 of every file
# under DIR/client and of DIR/mellato-launcher.jar if present), then serves
# DIR on 127.0.0.1:PORT until stopped.
# usage: stubs/update-server.sh DIR PORT BUILD_ID
set -eu
[ $# -eq 3 ] || { echo "usage: $0 DIR PORT BUILD_ID" >&2; exit 64; }
cd "$1"
files=$(find client -type f | sort)
[ -f mellato-launcher.jar ] && files="$files mellato-launcher.jar"
sep=
{
  printf '{"buildId": "%s", "files": [' "$3"
  for f in $files; do
    printf '%s\n  {"path": "%s", "size": %s, "sha256": "%s"}' "$sep" "$f" \
      "$(stat -c %s "$f")" "$(sha256sum "$f" | cut -d' ' -f1)"
    sep=,
  done
  printf '\n]}\n'
} > version.json
exec python3 -m http.server "$2" --bind 127.0.0.1
