#!/usr/bin/env bash
# Builds the service and runs its tests against a fresh test database and a fresh stand-in.
set -e
cd "$(dirname "$0")/.."
bash scripts/mariadb.sh
mariadb -e "DROP DATABASE IF EXISTS finance_test; CREATE DATABASE finance_test DEFAULT CHARACTER SET utf8mb4;
GRANT ALL ON finance_test.* TO 'finance'@'localhost'; GRANT ALL ON finance_test.* TO 'finance'@'127.0.0.1';"
mvn -B test
