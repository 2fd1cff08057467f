#!/usr/bin/env bash
# Starts the stand-in servers of stubs/ (StubServer.java), then the launcher against them.
set -eu
cd "$(dirname "$0")/.."
java stubs/StubServer.java & stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 120); do (: > /dev/tcp/127.0.0.1/25565) 2>/dev/null && break; sleep 0.5; done
mvn -q -B compile exec:exec
