#!/usr/bin/env bash
# Regenerate the pinned androidx block of pom.xml (dev-time only; needs python3 + mvn).
# Edit the roots (what the code uses directly) and pins here, run, commit pom.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 tools/gen-android-deps.py --pom pom.xml "$@" \
  --force 'org.jetbrains.kotlin:kotlin-stdlib:2.2.21' \
  --force 'org.jetbrains.kotlinx:kotlinx-coroutines-*:1.10.2' \
  androidx.camera:camera-view:1.6.1 \
  androidx.camera:camera-core:1.6.1 \
  androidx.camera:camera-extensions:1.6.1 \
  androidx.camera:camera-camera2:1.6.1 \
  androidx.camera:camera-lifecycle:1.6.1 \
  androidx.appcompat:appcompat:1.8.0 \
  androidx.core:core:1.19.1 \
  androidx.core:core-ktx:1.19.1 \
  androidx.dynamicanimation:dynamicanimation:1.1.0 \
  androidx.databinding:viewbinding:8.13.0 \
  androidx.lifecycle:lifecycle-runtime-ktx:2.11.1 \
  org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2
