#!/usr/bin/env bash
# Prepares what the program needs before Tomcat starts:
#  - PostgreSQL running (started if it is down) and the database created from
#    src/main/resources/sql/schema.sql and seed.sql when it does not exist;
#  - the gateway home folder var/gatewayHome (copied from src/main/gatewayHome when missing);
#  - the system settings gatewayHomePath and MaplePath (the CAS engine stand-in) pointed at them.
#   bash scripts/prepare.sh [--fresh] [--it-data] [database]     (default database: velrenor)
# --fresh drops the database and the gateway home first; --it-data loads the integration tests'
# data (src/test/resources/sql/it-fixture.sql) into a database it creates and points the LMS
# settings of the gateway home at the tests' stand-in, http://127.0.0.1:$LMS_PORT (default 18090,
# the pom's lms.port).
# Server: 127.0.0.1:5432, user postgres (PGHOST/PGPORT/PGUSER override).
set -euo pipefail
cd "$(dirname "$0")/.."
fresh=no; [ "${1:-}" = "--fresh" ] && { fresh=yes; shift; }
itdata=no; [ "${1:-}" = "--it-data" ] && { itdata=yes; shift; }
db=${1:-velrenor}
home=$PWD/var/gatewayHome
export PGHOST=${PGHOST:-127.0.0.1} PGPORT=${PGPORT:-5432} PGUSER=${PGUSER:-postgres}
if ! pg_isready -q; then
  pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
  for i in $(seq 1 30); do pg_isready -q && break; sleep 1; done
fi
if [ $fresh = yes ]; then dropdb --if-exists "$db"; rm -rf "$home"; fi
if ! psql -d postgres -tAc "select 1 from pg_database where datname='$db'" | grep -q 1; then
  createdb "$db"
  psql -q -v ON_ERROR_STOP=1 -d "$db" -f src/main/resources/sql/schema.sql -f src/main/resources/sql/seed.sql
  [ $itdata = no ] || psql -q -v ON_ERROR_STOP=1 -d "$db" -f src/test/resources/sql/it-fixture.sql
  echo "database $db created"
fi
[ -d "$home" ] || { mkdir -p "$(dirname "$home")"; cp -r src/main/gatewayHome "$home"; }
mkdir -p "$home/html/web"
if [ $itdata = yes ] && ! grep -q '^WS_SERVER=' "$home/config/system.properties"; then
  cat >> "$home/config/system.properties" <<EOF
WS_SERVER=http://127.0.0.1:${LMS_PORT:-18090}
WS_GRADE_URI=/grade
WS_SERVER_TYPE=1
WS_PASSWORD=lms-secret
BB_SERVER=http://127.0.0.1:${LMS_PORT:-18090}
BB_PLUGIN_URI_STEM=/plugin
BB_TO_VELRENOR_PASSWORD=lms-secret
EOF
fi
psql -q -v ON_ERROR_STOP=1 -d "$db" -v home="$home" -v maple="$PWD/stubs/cas-engine.sh" <<'SQL'
UPDATE system_properties SET value = :'home' WHERE key = 'gatewayHomePath';
UPDATE system_properties SET value = :'maple' WHERE key = 'MaplePath';
SQL
