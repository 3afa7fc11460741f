#!/usr/bin/env bash
# Builds the service and runs its tests against a fresh test database and a freshly seeded stand-in.
set -e
cd "$(dirname "$0")/.."
bash scripts/mariadb.sh
mariadb -e "DROP DATABASE IF EXISTS finance_test; CREATE DATABASE finance_test DEFAULT CHARACTER SET utf8mb4;
GRANT ALL ON finance_test.* TO 'finance'@'localhost'; GRANT ALL ON finance_test.* TO 'finance'@'127.0.0.1';"
pkill -f "stubs-1.0.0.jar.*--server.port=8091" && sleep 1 || true
bash stubs/run.sh
mvn -B test
