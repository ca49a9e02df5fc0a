#!/usr/bin/env bash
# Makes the encrypted zips that CityRepository imports on first start, with the string resource
# db_path as their password: src/main/assets/databases/cities.db of cities.json, and
# src/main/assets/databases/mariupol.db of the home city's bundled data, mariupol/routes.json and
# mariupol/stops.json (data version 1627900000, as the server stand-in holds it too).
set -euo pipefail
cd "$(dirname "$0")"
password=$(sed -n 's/.*name="db_path"[^>]*>\([^<]*\)<.*/\1/p' ../src/main/res/values/strings.xml)
out=../src/main/assets/databases
mkdir -p "$out" && rm -f "$out/cities.db" "$out/mariupol.db"
zip -q -j -P "$password" "$out/cities.db" cities.json
zip -q -j -P "$password" "$out/mariupol.db" mariupol/routes.json mariupol/stops.json
