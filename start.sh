#!/usr/bin/env bash
# Starts the app in Robolectric (README, "Start"): bash start.sh [language] [account code] [device name] [-Dmaven.property=value ...]
set -euo pipefail
cd "$(dirname "$0")"

answers=() maven=()
for arg in "$@"; do
    case "$arg" in -*) maven+=("$arg") ;; *) answers+=("$arg") ;; esac
done

# The MQTT broker (on loopback)
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
    mosquitto -p 1883 -d
fi

mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.language="${answers[0]:-}" -Dstart.account="${answers[1]:-}" -Dstart.device="${answers[2]:-My phone}" \
    ${maven[@]+"${maven[@]}"}
