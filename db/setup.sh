#!/usr/bin/env bash
# Starts the local PostgreSQL 15 cluster where it is not running (loopback only), creates the
# role sba and the project's database afresh and loads the schema files db/*.sql in name order.
# The database name is SBA_DB (default sba).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
db=${SBA_DB:-sba}
ver=15
if ! command -v pg_ctlcluster >/dev/null || [ ! -x /usr/lib/postgresql/$ver/bin/postgres ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-$ver >/dev/null
fi
if ! pg_lsclusters -h | awk -v v=$ver '$1==v && $2=="main"' | grep -q .; then
    pg_createcluster $ver main -- --auth-local=peer --auth-host=scram-sha-256 >/dev/null
fi
if ! pg_lsclusters -h | awk -v v=$ver '$1==v && $2=="main" && $4=="online"' | grep -q .; then
    pg_ctlcluster --skip-systemctl-redirect $ver main start -o "-c listen_addresses=127.0.0.1"
fi
for i in $(seq 1 30); do
    pg_isready -q -h 127.0.0.1 -p 5432 && break
    sleep 1
done
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -q $*"; }
psql_admin "-c \"do \\\$\\\$ begin if not exists (select from pg_roles where rolname = 'sba') then create role sba login password 'sba'; end if; end \\\$\\\$\""
psql_admin "-c 'drop database if exists $db with (force)'"
psql_admin "-c 'create database $db owner sba'"
for f in "$here"/*.sql; do
    [ -e "$f" ] || continue
    PGPASSWORD=sba psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U sba -d "$db" -f "$f" >/dev/null
done
echo "database $db ready"
