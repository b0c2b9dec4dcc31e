#!/usr/bin/env bash
# Stand-in for SQL Server: starts the PostgreSQL server that the database jobs (DeleteDbValue,
# com.eg.UpgradingIndex) and their tests talk to in its place. It installs postgresql with apt-get
# where missing, starts its cluster, creates the role and database once, and loads
# sqlserver-catalog.sql (the sys views that the SQL Server index query reads).
# Role, password and database: upgrade / upgrade / upgradedb on localhost:5432.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
if ! pg_lsclusters -h | grep -q "^$version main"; then
	pg_createcluster "$version" main >/dev/null
fi
if ! pg_lsclusters -h | grep -q "^$version main .* online"; then
	pg_ctlcluster "$version" main start
fi

as_postgres() { runuser -u postgres -- "$@"; }
for i in $(seq 1 30); do as_postgres pg_isready -q && break; sleep 1; done
if [ "$(as_postgres psql -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'upgrade'")" != 1 ]; then
	as_postgres psql -q -c "CREATE ROLE upgrade LOGIN PASSWORD 'upgrade'"
fi
if [ "$(as_postgres psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'upgradedb'")" != 1 ]; then
	as_postgres psql -q -c "CREATE DATABASE upgradedb OWNER upgrade"
fi
as_postgres psql -q -v ON_ERROR_STOP=1 -d upgradedb < "$here/sqlserver-catalog.sql"
echo "PostgreSQL (standing in for SQL Server) is up: jdbc:postgresql://localhost:5432/upgradedb"
