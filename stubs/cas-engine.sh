#!/bin/sh
# Stand-in for the CAS engine: runs stubs/casengine/CasEngine.java, a line-protocol answerer
# that evaluates grading statements (see its header). Point the system setting MaplePath (MAPLE_PATH) at
# this script; the engine's options (-q, -e, -T) are accepted and ignored.
DIR=$(cd "$(dirname "$0")" && pwd)
exec java -Xshare:auto -XX:TieredStopAtLevel=1 "$DIR/casengine/CasEngine.java" "$@"
