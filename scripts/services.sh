#!/usr/bin/env bash
# Installs (when missing) and starts the services the module needs, on 127.0.0.1:
#   MariaDB (Debian mariadb-server) with the database and user named in host.properties,
#   Redis (Debian redis-server) on the port named in host.properties.
# Safe to run again: what is installed, running or created already is left as it is.
set -euo pipefail

ROOT="$(cd "$(dirname "$0")/.." && pwd)"
PROPS="$ROOT/stubs/src/main/resources/host.properties"

prop() { # prop KEY: the value of KEY in host.properties
    sed -n "s/^[[:space:]]*$1[[:space:]]*=[[:space:]]*//p" "$PROPS" | tail -n 1 | tr -d '\r'
}

DB_URL="$(prop db.url)"            # jdbc:mariadb://127.0.0.1:3306/cap4
DB_USER="$(prop db.user)"
DB_PASSWORD="$(prop db.password)"
REDIS_PORT="$(prop redis.port)"
DB_HOSTPORT="${DB_URL#jdbc:mariadb://}"; DB_HOSTPORT="${DB_HOSTPORT%%/*}"
DB_PORT="${DB_HOSTPORT##*:}"; [ "$DB_PORT" = "$DB_HOSTPORT" ] && DB_PORT=3306
DB_NAME="${DB_URL##*/}"; DB_NAME="${DB_NAME%%\?*}"
LOGDIR="${TMPDIR:-/tmp}/cap4-services"; mkdir -p "$LOGDIR"

SUDO=""
if [ "$(id -u)" != "0" ]; then SUDO="sudo -n"; fi

# ---- install ----
missing=()
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || missing+=(mariadb-server)
command -v redis-server >/dev/null 2>&1 || [ -x /usr/bin/redis-server ] || missing+=(redis-server)
if [ ${#missing[@]} -gt 0 ]; then
    echo "services: installing ${missing[*]}"
    # no init system here: keep the packages' scripts from starting the daemons; they are started below
    policy_added=""
    if [ ! -e /usr/sbin/policy-rc.d ]; then
        printf '#!/bin/sh\nexit 101\n' | $SUDO tee /usr/sbin/policy-rc.d >/dev/null
        $SUDO chmod +x /usr/sbin/policy-rc.d
        policy_added=1
    fi
    $SUDO apt-get update -q
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
    [ -n "$policy_added" ] && $SUDO rm -f /usr/sbin/policy-rc.d
fi
export PATH="$PATH:/usr/sbin:/usr/bin"

# ---- MariaDB ----
db_up() { $SUDO mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1; }
if db_up; then
    echo "services: MariaDB already running"
else
    $SUDO install -d -o mysql -g mysql /run/mysqld
    if [ ! -d /var/lib/mysql/mysql ]; then
        $SUDO mariadb-install-db --user=mysql --datadir=/var/lib/mysql >"$LOGDIR/mariadb-install.log" 2>&1
    fi
    echo "services: starting MariaDB on 127.0.0.1:$DB_PORT"
    $SUDO setsid nohup mariadbd --user=mysql --bind-address=127.0.0.1 --port="$DB_PORT" \
        >"$LOGDIR/mariadb.log" 2>&1 < /dev/null &
    for _ in $(seq 1 60); do db_up && break; sleep 1; done
    db_up || { echo "services: MariaDB did not come up; see $LOGDIR/mariadb.log" >&2; exit 1; }
fi

sql_str() { printf "%s" "$1" | sed "s/\\\\/\\\\\\\\/g; s/'/\\\\'/g"; }
U="$(sql_str "$DB_USER")"; P="$(sql_str "$DB_PASSWORD")"
$SUDO mariadb --protocol=socket -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS '$U'@'127.0.0.1' IDENTIFIED BY '$P';
CREATE USER IF NOT EXISTS '$U'@'localhost' IDENTIFIED BY '$P';
ALTER USER '$U'@'127.0.0.1' IDENTIFIED BY '$P';
ALTER USER '$U'@'localhost' IDENTIFIED BY '$P';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$U'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$U'@'localhost';
GRANT SELECT ON mysql.proc TO '$U'@'127.0.0.1';
GRANT SELECT ON mysql.proc TO '$U'@'localhost';
FLUSH PRIVILEGES;
SQL
echo "services: database $DB_NAME and user $DB_USER ready"

# ---- Redis ----
redis_up() { [ "$(redis-cli -h 127.0.0.1 -p "$REDIS_PORT" ping 2>/dev/null)" = "PONG" ]; }
if redis_up; then
    echo "services: Redis already running"
else
    echo "services: starting Redis on 127.0.0.1:$REDIS_PORT"
    redis-server --bind 127.0.0.1 --port "$REDIS_PORT" --daemonize yes --save "" --appendonly no \
        --dir "$LOGDIR" --logfile "$LOGDIR/redis.log"
    for _ in $(seq 1 30); do redis_up && break; sleep 1; done
    redis_up || { echo "services: Redis did not come up; see $LOGDIR/redis.log" >&2; exit 1; }
fi
echo "services: ready"
