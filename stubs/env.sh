# Stand-in environment: source it (bash) before starting the program, after `mvn package`.
#   . stubs/env.sh && java $STUBS_JAVA_OPTS -cp "target/classes:target/lib/*" com.ralrino.terminal.Terminal ...
# It makes sure of an X display (Xvfb :99 when DISPLAY is unset), sets up the browser and mail
# client stand-in for java.awt.Desktop (stubs/browser: GIO module, .desktop file, mimeapps.list),
# puts the osascript stand-in (stubs/macos) first on PATH, starts the services stand-in
# (stubs.services.Services, as root for ports 80 and 443) unless it already runs, and exports
# STUBS_JAVA_OPTS (hosts file and trust store) for the program's JVM.
# Settable before sourcing: STUBS_SERVICES_DATA (default target/services), STUBS_BROWSER_LOG
# (default target/stubs/browser.log), STUBS_LOGIN_ITEMS (default target/stubs/login-items).
# stubs_stop ends the Xvfb and the services this script started.

STUBS_ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
STUBS_WORK=$STUBS_ROOT/target/stubs
mkdir -p "$STUBS_WORK"
export STUBS_SERVICES_DATA=${STUBS_SERVICES_DATA:-$STUBS_ROOT/target/services}
export STUBS_BROWSER_LOG=${STUBS_BROWSER_LOG:-$STUBS_WORK/browser.log}
export STUBS_HOSTS=$STUBS_ROOT/stubs/hosts
export STUBS_CA=$STUBS_SERVICES_DATA/services.pem

# An X display
if [ -z "${DISPLAY:-}" ]; then
    if ! kill -0 $(cat /tmp/.X99-lock 2>/dev/null) 2>/dev/null; then
        Xvfb :99 -screen 0 1280x1024x24 -nolisten tcp > "$STUBS_WORK/xvfb.log" 2>&1 &
        echo $! > "$STUBS_WORK/xvfb.pid"
        for i in $(seq 50); do [ -e /tmp/.X99-lock ] && [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.1; done
    fi
    export DISPLAY=:99
fi

# The browser and mail client stand-in
mkdir -p "$STUBS_WORK/gio-modules" "$STUBS_WORK/xdg-data/applications" "$STUBS_WORK/xdg-config"
if [ ! "$STUBS_WORK/gio-modules/libstubs-vfs.so" -nt "$STUBS_ROOT/stubs/browser/stubs-vfs.c" ]; then
    gcc -shared -fPIC -o "$STUBS_WORK/gio-modules/libstubs-vfs.so" "$STUBS_ROOT/stubs/browser/stubs-vfs.c" \
        $(pkg-config --cflags --libs gio-2.0)
fi
sed "s|@BROWSER@|$STUBS_ROOT/stubs/browser/browser.sh|" "$STUBS_ROOT/stubs/browser/stubs-browser.desktop" \
    > "$STUBS_WORK/xdg-data/applications/stubs-browser.desktop"
cp "$STUBS_ROOT/stubs/browser/mimeapps.list" "$STUBS_WORK/xdg-config/mimeapps.list"
export GIO_EXTRA_MODULES=$STUBS_WORK/gio-modules
export XDG_DATA_HOME=$STUBS_WORK/xdg-data
export XDG_CONFIG_HOME=$STUBS_WORK/xdg-config

# The login items stand-in
export STUBS_LOGIN_ITEMS=${STUBS_LOGIN_ITEMS:-$STUBS_WORK/login-items}
export PATH=$STUBS_ROOT/stubs/macos:$PATH

# The services stand-in
stubs_services_up() {
    curl -s --cacert "$STUBS_CA" --connect-to localhost::127.0.0.1: https://localhost/ 2>/dev/null | grep -q "Services stand-in" &&
        curl -s http://127.0.0.1/ | grep -q "Services stand-in"
}
if ! stubs_services_up; then
    [ "$(id -u)" = 0 ] || echo "stubs/env.sh: the services stand-in needs root for ports 80 and 443" >&2
    mkdir -p "$STUBS_SERVICES_DATA"
    java -cp "$STUBS_ROOT/target/classes:$STUBS_ROOT/target/lib/*" -Dstubs.hosts="$STUBS_HOSTS" \
        stubs.services.Services "$STUBS_SERVICES_DATA" > "$STUBS_SERVICES_DATA/services.log" 2>&1 &
    echo $! > "$STUBS_WORK/services.pid"
    for i in $(seq 120); do stubs_services_up && break; sleep 0.5; done
    stubs_services_up || echo "stubs/env.sh: the services stand-in did not start, see $STUBS_SERVICES_DATA/services.log" >&2
fi

export STUBS_JAVA_OPTS="-Djdk.net.hosts.file=$STUBS_HOSTS -Djavax.net.ssl.trustStore=$STUBS_SERVICES_DATA/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"

stubs_stop() {
    for name in services xvfb; do
        if [ -f "$STUBS_WORK/$name.pid" ]; then
            kill "$(cat "$STUBS_WORK/$name.pid")" 2>/dev/null
            rm -f "$STUBS_WORK/$name.pid"
        fi
    done
}
