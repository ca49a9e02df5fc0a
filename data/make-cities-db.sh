#!/usr/bin/env bash
# Makes src/main/assets/databases/cities.db, the encrypted zip of cities.json that CityRepository
# imports on first start; its password is the string resource db_path.
set -euo pipefail
cd "$(dirname "$0")"
password=$(sed -n 's/.*name="db_path"[^>]*>\([^<]*\)<.*/\1/p' ../src/main/res/values/strings.xml)
out=../src/main/assets/databases/cities.db
mkdir -p "$(dirname "$out")" && rm -f "$out"
zip -q -j -P "$password" "$out" cities.json
