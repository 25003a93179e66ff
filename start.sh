#!/usr/bin/env bash
# Starts the stand-in fleet server (stubs/spawn_stub.py) on 127.0.0.1, then the app in its host: MainActivity
# under Robolectric, paired to the server by a spawn://connect link (src/test/kotlin/dev/spawn/android/Launch.kt).
# Prints the text of the Master tab and of the Overview tab's 任务 and 机器 sections and writes their
# screenshots to target/screens/. PORT and TOKEN may be set.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8787}
token=${TOKEN:-stand-in-token}
python3 stubs/spawn_stub.py --port "$port" --token "$token" &
stub=$!
trap 'kill $stub' EXIT
mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false \
  -Dspawn.url="http://127.0.0.1:$port" -Dspawn.token="$token"
