#!/bin/sh
### BEGIN INIT INFO
# Provides:          fensalor
# Required-Start:    $network $remote_fs
# Required-Stop:     $network $remote_fs
# Default-Start:     3 4 5
# Default-Stop:      0 1 2 6
# Short-Description: Fensalor application server
### END INIT INFO
# chkconfig: 35 99 01
# description: Fensalor application server
#
# The init script of one domain's server, written by com.fensalor.tools.osservice.Main.

DOMAIN_HOME="%d"
ADMIN_USER="%u"
ADMIN_PASSWORD="%p"
SERVER_URL="%url"

FENSALOR_HOME=$(cd "$DOMAIN_HOME/../.." && pwd)
JAVA=${JAVA:-java}
PIDFILE="$DOMAIN_HOME/logs/server.pid"
LIB="$FENSALOR_HOME/server/target/lib"
JAVA_OPTS="-Xbootclasspath/a:$LIB/boot/fensalor-stubs-4.2.7-boot.jar \
 --add-exports java.base/sun.security.util=ALL-UNNAMED \
 --add-exports java.base/sun.security.x509=ALL-UNNAMED \
 --add-exports java.base/sun.security.action=ALL-UNNAMED \
 --add-opens java.base/java.lang=ALL-UNNAMED --add-exports java.base/sun.reflect.misc=ALL-UNNAMED \
 --add-exports java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED \
 -cp $FENSALOR_HOME/server/target/classes:$LIB/jboss-rmi-api_1.0_spec-1.0.6.Final.jar:$LIB/* \
 -Dcom.fensalor.home=$FENSALOR_HOME -Dcom.fensalor.domain.home=$DOMAIN_HOME"

start() {
    mkdir -p "$DOMAIN_HOME/logs"
    cd "$FENSALOR_HOME" || exit 1
    # The console shutdown service stops the server at the end of its input: keep it open.
    (tail -f /dev/null | $JAVA $JAVA_OPTS com.fensalor.server.Main >> "$DOMAIN_HOME/logs/console.log" 2>&1) &
    echo $! > "$PIDFILE"
}

stop() {
    cd "$FENSALOR_HOME" || exit 1
    $JAVA $JAVA_OPTS com.fensalor.server.Shutdown "$ADMIN_USER" "$ADMIN_PASSWORD" "$SERVER_URL"
    [ -f "$PIDFILE" ] && kill "$(cat "$PIDFILE")" 2>/dev/null
    rm -f "$PIDFILE"
}

case "$1" in
    start) start ;;
    stop) stop ;;
    restart) stop; sleep 5; start ;;
    *) echo "Usage: $0 {start|stop|restart}"; exit 1 ;;
esac
exit 0
