#!/usr/bin/env bash
# Starts MariaDB, the stand-in (stubs/, port 8091) and the service (port 8090).
set -e
cd "$(dirname "$0")/.."
bash scripts/mariadb.sh
bash stubs/run.sh
mvn -B -q spring-boot:run
