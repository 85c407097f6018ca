#!/usr/bin/env bash
# Starts MariaDB if it isn't running, creates the sketch's local database and its two users, and
# loads schema.sql and data.sql into it. It can be run again.
set -e
cd "$(dirname "$0")"

if ! mariadb-admin ping --silent 2>/dev/null; then
  service mariadb start
fi

mariadb <<'SQL'
create database if not exists softviz_test;
create user if not exists 'processing'@'localhost' identified by '';
create user if not exists 'processing2'@'localhost' identified by '';
grant all on softviz_test.* to 'processing'@'localhost', 'processing2'@'localhost';
SQL
mariadb softviz_test < schema.sql
mariadb softviz_test < data.sql
