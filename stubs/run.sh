#!/usr/bin/env bash
# Stand-in: builds (when needed) and starts the stand-in for the outside servers on port 8091,
# in the background, and waits until it answers. Does nothing when it already answers.
set -e
STUBS_DIR="$(cd "$(dirname "$0")" && pwd)"
PORT="${STUBS_PORT:-8091}"
up() { curl -s -o /dev/null "http://localhost:$PORT/gate/task?employee_id=0&task_id=0"; }
if up; then
    echo "stand-in already up on port $PORT"
    exit 0
fi
JAR="$STUBS_DIR/target/stubs-1.0.0.jar"
if [ ! -f "$JAR" ] || [ -n "$(find "$STUBS_DIR/src" "$STUBS_DIR/pom.xml" "$STUBS_DIR/../src/main/java/cn/ku52/taishan/basic" \
        "$STUBS_DIR/../src/main/java/cn/ku52/taishan/schedule" "$STUBS_DIR/../src/main/java/cn/ku52/taishan/common/api" \
        -newer "$JAR" -type f 2>/dev/null | head -1)" ]; then
    mvn -B -q -f "$STUBS_DIR/pom.xml" package -DskipTests
fi
nohup java -jar "$JAR" --stubs.seed="$STUBS_DIR/seed.json" --server.port="$PORT" > "$STUBS_DIR/target/stubs.log" 2>&1 &
echo $! > "$STUBS_DIR/target/stubs.pid"
for _ in $(seq 1 60); do
    if up; then
        echo "stand-in up on port $PORT (pid $(cat "$STUBS_DIR/target/stubs.pid"), log $STUBS_DIR/target/stubs.log)"
        exit 0
    fi
    if ! kill -0 "$(cat "$STUBS_DIR/target/stubs.pid")" 2>/dev/null; then
        cat "$STUBS_DIR/target/stubs.log" >&2
        echo "stand-in failed to start" >&2
        exit 1
    fi
    sleep 1
done
echo "stand-in did not answer on port $PORT within 60s, see $STUBS_DIR/target/stubs.log" >&2
exit 1
