#!/usr/bin/env bash
# The outside servers of the security tests, on loopback: PostgreSQL (RDBMS realm), OpenLDAP slapd
# (Ldap realm) and an MIT Kerberos KDC. Installs the Debian packages when missing, starts each
# server in a folder of its own and writes what the tests need to know into
#   $OUT/services.properties   (OUT: first argument, default target/security-services)
# Tests that find no such file, or a server not answering, skip.
# Ports: FENSALOR_PG_PORT (7401), FENSALOR_LDAP_PORT (7402), FENSALOR_KDC_PORT (7403).
# "stop" as the first argument stops the servers that an earlier run started.
set -uo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)

if [ "${1:-}" = stop ]; then
  OUT=${2:-$ROOT/target/security-services}
  [ -d "$OUT/pg" ] && su postgres -s /bin/sh -c "pg_ctl -D '$OUT/pg' -m fast stop" >/dev/null 2>&1
  for f in "$OUT/slapd.pid" "$OUT/kdc.pid"; do
    [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null
  done
  exit 0
fi

OUT=${1:-$ROOT/target/security-services}
PG_PORT=${FENSALOR_PG_PORT:-7401}
LDAP_PORT=${FENSALOR_LDAP_PORT:-7402}
KDC_PORT=${FENSALOR_KDC_PORT:-7403}

PKGS=""
command -v psql >/dev/null && ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || PKGS="$PKGS postgresql"
[ -x /usr/sbin/slapd ] || PKGS="$PKGS slapd ldap-utils"
[ -x /usr/sbin/krb5kdc ] && [ -x /usr/sbin/kadmin.local ] || PKGS="$PKGS krb5-kdc krb5-admin-server"
if [ -n "$PKGS" ]; then
  echo "security-services: installing$PKGS"
  (apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PKGS) >/dev/null 2>&1 \
    || echo "security-services: could not install$PKGS"
fi

# servers of an earlier run go first
[ -d "$OUT" ] && bash "$0" stop "$OUT" && sleep 1
rm -rf "$OUT"
mkdir -p "$OUT"
PROPS="$OUT/services.properties"
: > "$PROPS"

# --- PostgreSQL: database fensalor, user fensalor/fensalor ---
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
if [ -n "$PGBIN" ] && id postgres >/dev/null 2>&1; then
  mkdir -p "$OUT/pg" && chown postgres "$OUT/pg"
  chmod o+x "$OUT" "$(dirname "$OUT")" 2>/dev/null
  if su postgres -s /bin/sh -c "'$PGBIN/initdb' -D '$OUT/pg' -A trust -U postgres" >"$OUT/pg-init.log" 2>&1 &&
     su postgres -s /bin/sh -c "'$PGBIN/pg_ctl' -D '$OUT/pg' -w -l '$OUT/pg/server.log' \
         -o \"-h 127.0.0.1 -p $PG_PORT -k '$OUT/pg'\" start" >>"$OUT/pg-init.log" 2>&1; then
    psql -h 127.0.0.1 -p "$PG_PORT" -U postgres -q \
      -c "CREATE USER fensalor PASSWORD 'fensalor'" -c "CREATE DATABASE fensalor OWNER fensalor" \
      >>"$OUT/pg-init.log" 2>&1
    echo "pg.url=jdbc:postgresql://127.0.0.1:$PG_PORT/fensalor" >> "$PROPS"
    echo "pg.user=fensalor" >> "$PROPS"
    echo "pg.password=fensalor" >> "$PROPS"
    echo "security-services: PostgreSQL on 127.0.0.1:$PG_PORT"
  else
    echo "security-services: PostgreSQL did not start (see $OUT/pg-init.log)"
  fi
fi

# --- slapd: suffix dc=fensalor,dc=test, manager cn=admin,dc=fensalor,dc=test / secret ---
if [ -x /usr/sbin/slapd ]; then
  mkdir -p "$OUT/ldap/db" "$OUT/ldap/conf.d"
  # ldapsdk 4.1 (the realm's client) binds with LDAPv2 unless told otherwise.
  cat > "$OUT/ldap/slapd.conf" <<EOF
allow bind_v2
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
modulepath /usr/lib/ldap
moduleload back_mdb
pidfile $OUT/slapd.pid
database mdb
maxsize 10485760
suffix "dc=fensalor,dc=test"
rootdn "cn=admin,dc=fensalor,dc=test"
rootpw secret
directory $OUT/ldap/db
EOF
  cat > "$OUT/ldap/base.ldif" <<EOF
dn: dc=fensalor,dc=test
objectClass: dcObject
objectClass: organization
dc: fensalor
o: fensalor
EOF
  if /usr/sbin/slapadd -f "$OUT/ldap/slapd.conf" -l "$OUT/ldap/base.ldif" >"$OUT/ldap.log" 2>&1 &&
     /usr/sbin/slapd -f "$OUT/ldap/slapd.conf" -h "ldap://127.0.0.1:$LDAP_PORT/" >>"$OUT/ldap.log" 2>&1; then
    for i in $(seq 1 50); do [ -f "$OUT/slapd.pid" ] && break; sleep 0.1; done
    echo "ldap.host=127.0.0.1" >> "$PROPS"
    echo "ldap.port=$LDAP_PORT" >> "$PROPS"
    echo "ldap.base=dc=fensalor,dc=test" >> "$PROPS"
    echo "ldap.rootDN=cn=admin,dc=fensalor,dc=test" >> "$PROPS"
    echo "ldap.password=secret" >> "$PROPS"
    echo "security-services: slapd on 127.0.0.1:$LDAP_PORT"
  else
    echo "security-services: slapd did not start (see $OUT/ldap.log)"
  fi
fi

# --- KDC: realm FENSALOR.TEST; user alice/alice-pw, service fensalor/localhost (keytab) ---
if [ -x /usr/sbin/krb5kdc ]; then
  K="$OUT/krb5"
  mkdir -p "$K"
  cat > "$K/krb5.conf" <<EOF
[libdefaults]
  default_realm = FENSALOR.TEST
  dns_lookup_kdc = false
  dns_lookup_realm = false
  udp_preference_limit = 1
[realms]
  FENSALOR.TEST = {
    kdc = 127.0.0.1:$KDC_PORT
  }
EOF
  cat > "$K/kdc.conf" <<EOF
[kdcdefaults]
  kdc_ports = $KDC_PORT
  kdc_tcp_ports = $KDC_PORT
[realms]
  FENSALOR.TEST = {
    database_name = $K/principal
    key_stash_file = $K/stash
    acl_file = $K/kadm5.acl
    supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
  }
EOF
  : > "$K/kadm5.acl"
  export KRB5_CONFIG="$K/krb5.conf" KRB5_KDC_PROFILE="$K/kdc.conf"
  if kdb5_util create -s -r FENSALOR.TEST -P masterkey >"$OUT/kdc.log" 2>&1 &&
     kadmin.local -q "addprinc -pw alice-pw alice" >>"$OUT/kdc.log" 2>&1 &&
     kadmin.local -q "addprinc -pw server-pw fensalor/localhost" >>"$OUT/kdc.log" 2>&1 &&
     krb5kdc -P "$OUT/kdc.pid" >>"$OUT/kdc.log" 2>&1; then
    echo "kdc.realm=FENSALOR.TEST" >> "$PROPS"
    echo "kdc.conf=$K/krb5.conf" >> "$PROPS"
    echo "kdc.port=$KDC_PORT" >> "$PROPS"
    echo "kdc.user=alice" >> "$PROPS"
    echo "kdc.userPassword=alice-pw" >> "$PROPS"
    echo "kdc.server=fensalor/localhost" >> "$PROPS"
    echo "kdc.serverPassword=server-pw" >> "$PROPS"
    echo "security-services: KDC on 127.0.0.1:$KDC_PORT"
  else
    echo "security-services: the KDC did not start (see $OUT/kdc.log)"
  fi
fi
exit 0
