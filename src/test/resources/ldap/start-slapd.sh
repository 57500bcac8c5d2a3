#!/bin/bash
# Starts a throw-away OpenLDAP server (Debian's slapd) on 127.0.0.1 for the LDAP tests.
# Usage: start-slapd.sh WORKDIR [PORT]
#   WORKDIR gets slapd.conf, the database and slapd.pid; it is filled from directory.ldif.
#   Without PORT a free port is picked. Prints the port on stdout once the server answers.
# Stop: kill "$(cat WORKDIR/slapd.pid)"
set -e
DIR=$1
PORT=$2
HERE=$(cd "$(dirname "$0")" && pwd)
SLAPD=${SLAPD:-/usr/sbin/slapd}
SLAPADD=${SLAPADD:-/usr/sbin/slapadd}
SCHEMA=${LDAP_SCHEMA_DIR:-/etc/ldap/schema}
MODULES=${LDAP_MODULE_DIR:-/usr/lib/ldap}
[ -n "$DIR" ] || { echo "usage: $0 WORKDIR [PORT]" >&2; exit 2; }
[ -n "$PORT" ] || PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
mkdir -p "$DIR/db"
DIR=$(cd "$DIR" && pwd)
cat > "$DIR/slapd.conf" <<CONF
include $SCHEMA/core.schema
include $SCHEMA/cosine.schema
include $SCHEMA/inetorgperson.schema
include $SCHEMA/nis.schema
include $HERE/groupmembership.schema
modulepath $MODULES
moduleload back_mdb
pidfile $DIR/slapd.pid
argsfile $DIR/slapd.args
database mdb
maxsize 10485760
suffix "dc=example,dc=test"
rootdn "cn=admin,dc=example,dc=test"
rootpw secret
directory $DIR/db
access to attrs=userPassword by self write by anonymous auth by * none
access to * by * read
CONF
"$SLAPADD" -q -f "$DIR/slapd.conf" -l "$HERE/directory.ldif" >"$DIR/slapadd.log" 2>&1 || { cat "$DIR/slapadd.log" >&2; exit 1; }
"$SLAPD" -f "$DIR/slapd.conf" -h "ldap://127.0.0.1:$PORT/" >"$DIR/slapd.log" 2>&1
i=0
while ! (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do
    i=$((i + 1))
    [ $i -lt 100 ] || { echo "slapd did not start" >&2; cat "$DIR/slapd.log" >&2; exit 1; }
    sleep 0.1
done
echo "$PORT"
