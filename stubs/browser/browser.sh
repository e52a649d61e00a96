#!/bin/sh
# Stand-in for the browser and the mail client (java.awt.Desktop's browse and open): logs what it
# is given to $STUBS_BROWSER_LOG. An http(s) URL is fetched with curl as a browser would, following
# redirects, the names of $STUBS_HOSTS leading to 127.0.0.1 and the certificate $STUBS_CA trusted,
# so the pages of the services stand-in are visited; a file is only logged.
log=${STUBS_BROWSER_LOG:-/tmp/stubs-browser.log}
for arg in "$@"; do
    case "$arg" in
        http://*|https://*)
            set --
            if [ -n "$STUBS_HOSTS" ]; then
                for name in $(sed 's/#.*//' "$STUBS_HOSTS" | awk '{ for (i = 2; i <= NF; i++) print $i }'); do
                    set -- "$@" --connect-to "$name::127.0.0.1:"
                done
            fi
            [ -n "$STUBS_CA" ] && set -- "$@" --cacert "$STUBS_CA"
            result=$(curl -sL -o /dev/null -w '%{http_code} %{url_effective}' "$@" "$arg")
            echo "browse $arg -> $result" >> "$log"
            ;;
        file://*)
            path=$(printf '%s' "${arg#file://}" | sed 's/%\([0-9A-Fa-f][0-9A-Fa-f]\)/\\x\1/g')
            echo "open $(printf '%b' "$path")" >> "$log"
            ;;
        *)
            echo "open $arg" >> "$log"
            ;;
    esac
done
