#!/usr/bin/env bash
# Builds the service and runs its tests against a local MariaDB.
set -e
cd "$(dirname "$0")/.."
bash scripts/mariadb.sh
mvn -B test
