#!/bin/bash
# The app's start: builds, then opens the launcher activity (or the activity named as the first
# argument, e.g. oblenex.ReadOnlyHomepage) in Robolectric against the local magazine service.
# Prints the texts the screen shows and writes target/start.png.
set -e
cd "$(dirname "$0")/.."
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  ${1:+-Dstart.activity=$1} -Dstart.png="$(pwd)/target/start.png"
