#!/usr/bin/env bash
# The outside servers of the data source tests, on loopback: PostgreSQL (with prepared transactions,
# for XA) and MariaDB. Started the way .ci/security-services.sh starts its PostgreSQL: installs the
# Debian packages when missing, runs each server in a folder of its own and writes what the tests
# need to know into
#   $OUT/services.properties   (OUT: first argument, default target/jdbc-services)
# Tests that find no such file, or a server not answering, skip.
# Ports: FENSALOR_JDBC_PG_PORT (7450), FENSALOR_JDBC_MARIADB_PORT (7451).
# "stop" as the first argument stops the servers that an earlier run started.
set -uo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)

if [ "${1:-}" = stop ]; then
  OUT=${2:-$ROOT/target/jdbc-services}
  PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
  [ -d "$OUT/pg" ] && [ -n "$PGBIN" ] && su postgres -s /bin/sh -c "'$PGBIN/pg_ctl' -D '$OUT/pg' -m fast stop" >/dev/null 2>&1
  [ -f "$OUT/mariadb.pid" ] && kill "$(cat "$OUT/mariadb.pid")" 2>/dev/null
  exit 0
fi

OUT=${1:-$ROOT/target/jdbc-services}
PG_PORT=${FENSALOR_JDBC_PG_PORT:-7450}
MARIADB_PORT=${FENSALOR_JDBC_MARIADB_PORT:-7451}

PKGS=""
command -v psql >/dev/null && ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || PKGS="$PKGS postgresql"
command -v mariadbd >/dev/null || [ -x /usr/sbin/mariadbd ] || PKGS="$PKGS mariadb-server"
if [ -n "$PKGS" ]; then
  echo "jdbc-services: installing$PKGS"
  (apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PKGS) >/dev/null 2>&1 \
    || echo "jdbc-services: could not install$PKGS"
fi

# servers of an earlier run go first
[ -d "$OUT" ] && bash "$0" stop "$OUT" && sleep 1
rm -rf "$OUT"
mkdir -p "$OUT"
PROPS="$OUT/services.properties"
: > "$PROPS"

# --- PostgreSQL: database fensalor, user fensalor/fensalor, prepared transactions on ---
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
if [ -n "$PGBIN" ] && id postgres >/dev/null 2>&1; then
  mkdir -p "$OUT/pg" && chown postgres "$OUT/pg"
  chmod o+x "$OUT" "$(dirname "$OUT")" 2>/dev/null
  if su postgres -s /bin/sh -c "'$PGBIN/initdb' -D '$OUT/pg' -A trust -U postgres" >"$OUT/pg-init.log" 2>&1 &&
     su postgres -s /bin/sh -c "'$PGBIN/pg_ctl' -D '$OUT/pg' -w -l '$OUT/pg/server.log' \
         -o \"-h 127.0.0.1 -p $PG_PORT -k '$OUT/pg' -c max_prepared_transactions=20\" start" >>"$OUT/pg-init.log" 2>&1; then
    psql -h 127.0.0.1 -p "$PG_PORT" -U postgres -q \
      -c "CREATE USER fensalor PASSWORD 'fensalor'" -c "CREATE DATABASE fensalor OWNER fensalor" \
      >>"$OUT/pg-init.log" 2>&1
    echo "pg.url=jdbc:postgresql://127.0.0.1:$PG_PORT/fensalor" >> "$PROPS"
    echo "pg.host=127.0.0.1" >> "$PROPS"
    echo "pg.port=$PG_PORT" >> "$PROPS"
    echo "pg.database=fensalor" >> "$PROPS"
    echo "pg.user=fensalor" >> "$PROPS"
    echo "pg.password=fensalor" >> "$PROPS"
    echo "jdbc-services: PostgreSQL on 127.0.0.1:$PG_PORT"
  else
    echo "jdbc-services: PostgreSQL did not start (see $OUT/pg-init.log)"
  fi
fi

# --- MariaDB: database fensalor, user fensalor/fensalor ---
MARIADBD=$(command -v mariadbd || echo /usr/sbin/mariadbd)
if [ -x "$MARIADBD" ] && command -v mariadb-install-db >/dev/null; then
  M="$OUT/mariadb"
  mkdir -p "$M/data"
  if mariadb-install-db --no-defaults --datadir="$M/data" --user=root --auth-root-authentication-method=normal \
       >"$OUT/mariadb-init.log" 2>&1; then
    "$MARIADBD" --no-defaults --user=root --datadir="$M/data" --socket="$M/mariadb.sock" \
      --pid-file="$OUT/mariadb.pid" --bind-address=127.0.0.1 --port="$MARIADB_PORT" \
      --skip-name-resolve --log-error="$M/error.log" >>"$OUT/mariadb-init.log" 2>&1 &
    for i in $(seq 1 30); do
      mariadb-admin --no-defaults --socket="$M/mariadb.sock" -u root ping >/dev/null 2>&1 && break
      sleep 1
    done
    if mariadb --no-defaults --socket="$M/mariadb.sock" -u root -e \
         "CREATE DATABASE fensalor; CREATE USER 'fensalor'@'127.0.0.1' IDENTIFIED BY 'fensalor';
          GRANT ALL ON fensalor.* TO 'fensalor'@'127.0.0.1';" \
         >>"$OUT/mariadb-init.log" 2>&1; then
      echo "mariadb.url=jdbc:mariadb://127.0.0.1:$MARIADB_PORT/fensalor" >> "$PROPS"
      echo "mariadb.user=fensalor" >> "$PROPS"
      echo "mariadb.password=fensalor" >> "$PROPS"
      echo "jdbc-services: MariaDB on 127.0.0.1:$MARIADB_PORT"
    else
      echo "jdbc-services: MariaDB did not start (see $OUT/mariadb-init.log, $M/error.log)"
    fi
  else
    echo "jdbc-services: MariaDB data folder not made (see $OUT/mariadb-init.log)"
  fi
fi
exit 0
