#!/usr/bin/env bash
# Prepares the PostgreSQL database of the program: starts the server if it is down, and creates the
# database from src/main/resources/sql (schema, then seed) when it does not exist.
#   bash scripts/prepare-db.sh [--fresh] [database]     (default database: velrenor)
# --fresh drops the database first. Server: 127.0.0.1:5432, user postgres (PGHOST/PGPORT/PGUSER override).
set -euo pipefail
cd "$(dirname "$0")/.."
fresh=no; [ "${1:-}" = "--fresh" ] && { fresh=yes; shift; }
db=${1:-velrenor}
export PGHOST=${PGHOST:-127.0.0.1} PGPORT=${PGPORT:-5432} PGUSER=${PGUSER:-postgres}
if ! pg_isready -q; then
  pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
  for i in $(seq 1 30); do pg_isready -q && break; sleep 1; done
fi
[ $fresh = yes ] && dropdb --if-exists "$db"
if ! psql -d postgres -tAc "select 1 from pg_database where datname='$db'" | grep -q 1; then
  createdb "$db"
  psql -q -v ON_ERROR_STOP=1 -d "$db" -f src/main/resources/sql/schema.sql -f src/main/resources/sql/seed.sql
  echo "database $db created"
fi
