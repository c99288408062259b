#!/bin/sh
# Stand-in for the Math App worksheet server: stubs/casengine/CasEngine.java in --mathapp mode,
# listening on 127.0.0.1:PORT (default 8090; point the system settings MATHAPP_SERVER and
# MATHAPP_PORT at it) and keeping uploaded worksheets in FOLDER (default ./mathapp-worksheets).
DIR=$(cd "$(dirname "$0")" && pwd)
exec java "$DIR/casengine/CasEngine.java" --mathapp "${1:-8090}" "${2:-mathapp-worksheets}"
