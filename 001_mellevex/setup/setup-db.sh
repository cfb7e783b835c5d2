#!/bin/sh
# Sets up this checkout's database on the MariaDB server of this machine:
# starts the server when it isn't running, makes the database anew (mellevex_<checkout folder name>,
# or $MELLEVEX_DB) with the user DB_USER/DB_PASSWORD of setenv.rec on 127.0.0.1, and loads schema.sql.
# Run it as root (the server's root account is reached through the local socket).
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
setenv="$here/../src/main/resources/mellevex/setenv.rec"
db=${MELLEVEX_DB:-mellevex_$(basename "$root" | tr -cd 'A-Za-z0-9_')}
user=$(sed -n 's/^DB_USER="\(.*\)"$/\1/p' "$setenv")
password=$(sed -n 's/^DB_PASSWORD="\(.*\)"$/\1/p' "$setenv")

if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  n=0
  until mysqladmin ping >/dev/null 2>&1; do
    n=$((n+1)); [ $n -lt 60 ] || { echo "MariaDB doesn't start" >&2; exit 1; }
    sleep 1
  done
fi

mysql -u root <<SQL
DROP DATABASE IF EXISTS \`$db\`;
CREATE DATABASE \`$db\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
GRANT ALL ON \`$db\`.* TO '$user'@'127.0.0.1';
SQL
mysql -u root "$db" < "$here/schema.sql"
echo "database $db ready"
