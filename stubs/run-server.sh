#!/usr/bin/env bash
# Stand-in for the Minecraft server (not the real host): starts the stand-in server (standin.StandInServer) on a
# server folder with InventorySaver.jar in <folder>/plugins/, building and copying the jar when needed.
# Usage: stubs/run-server.sh [folder]      (folder: run/ by default; verbs are read from standard input, "help" lists them)
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
FOLDER="${1:-run}"
mkdir -p "$FOLDER/plugins"
FOLDER="$(cd "$FOLDER" && pwd)"
JAR="$ROOT/invsave/target/InventorySaver.jar"
CP_FILE="$ROOT/stubs/target/server-classpath.txt"

cd "$ROOT"
# Maven must not read the verbs waiting on standard input, so it gets /dev/null. The offline tries are silent:
# only the online try, run when they fail, shows a real failure.
if [ ! -f "$JAR" ] || [ ! -d stubs/target/classes ] \
        || [ -n "$(find pom.xml stubs/pom.xml invsave/pom.xml stubs/src invsave/src/main -type f -newer "$JAR" | head -n 1)" ]; then
    echo "Building InventorySaver.jar ..." >&2
    mvn -B -q -o -Dmaven.test.skip=true package </dev/null >/dev/null 2>&1 || mvn -B -q -Dmaven.test.skip=true package </dev/null >&2
fi
if [ ! -f "$CP_FILE" ] || [ stubs/pom.xml -nt "$CP_FILE" ] || [ pom.xml -nt "$CP_FILE" ]; then
    # The libraries a server provides: SnakeYAML, the SQLite and MySQL JDBC drivers, commons-io.
    mvn -B -q -o dependency:build-classpath -pl stubs -Dmdep.includeScope=runtime -Dmdep.outputFile="$CP_FILE" </dev/null >/dev/null 2>&1 \
        || mvn -B -q dependency:build-classpath -pl stubs -Dmdep.includeScope=runtime -Dmdep.outputFile="$CP_FILE" </dev/null >&2
fi
cmp -s "$JAR" "$FOLDER/plugins/InventorySaver.jar" || cp "$JAR" "$FOLDER/plugins/InventorySaver.jar"

exec java -cp "$ROOT/stubs/target/classes:$(cat "$CP_FILE")" standin.StandInServer "$FOLDER"
