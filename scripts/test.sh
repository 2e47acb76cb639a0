#!/usr/bin/env bash
# Builds the app and runs its tests (Robolectric) on a clean checkout. Installs Debian's aapt
# (aapt2) and android-framework-res first when they are missing.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt2 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
mvn -B -ntp test "$@"
