#!/usr/bin/env bash
# Installs MariaDB from Debian when it is missing, starts it on localhost:3306 and creates the
# finance database and its user. Safe to run again.
set -e
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mariadbd-safe >/dev/null 2>&1 &)
    for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS finance DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'finance'@'localhost' IDENTIFIED BY 'finance';
CREATE USER IF NOT EXISTS 'finance'@'127.0.0.1' IDENTIFIED BY 'finance';
GRANT ALL ON finance.* TO 'finance'@'localhost';
GRANT ALL ON finance.* TO 'finance'@'127.0.0.1';"
