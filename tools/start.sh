#!/usr/bin/env bash
# Starts the app as a user runs it here: MainActivity under Robolectric with the stand-ins from stubs/ on
# loopback, on a TV (or a touch phone with --touch), and plays the given steps one at a time, printing the
# texts on the screen and saving target/start/step-NN.png after each.
# Steps: UP DOWN LEFT RIGHT OK BACK ENTER, tap:<text>, type:<text>, wait:<seconds>, restart, release:<versionCode>.  Example: tools/start.sh OK wait:20
set -euo pipefail
cd "$(dirname "$0")/.."
touch=false
# Names resolve through tools/loopback.hosts only (surefire's argLine): the fixed hosts the app names
# (mirrors, Telegram, ratings) are the site stand-in on 127.0.0.1:443.
if [ "${1:-}" = "--touch" ]; then touch=true; shift; fi
exec mvn -B -q test-compile surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.touch="$touch" -Dstart.log="${START_LOG:-false}" -Dstart.steps="$*"
