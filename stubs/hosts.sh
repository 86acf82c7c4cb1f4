#!/usr/bin/env bash
# Starts and stops the test hosts the app's runs and tests talk to:
#  - Samba (smbd + nmbd) in a private network namespace "urlnet" (10.77.0.2, NetBIOS name URLSERVER,
#    workgroup WORKGROUP, share [files] for urluser/urlpass1), standing in for a Windows/NAS file server
#    on the LAN; the machine's end of the veth is 10.77.0.1 (the device's Wi-Fi address);
#  - the SQL Server stand-in (stubs/sqlserver.py on 127.0.0.1:1433) and a plain web host for site icons
#    (127.0.0.1:8088, src/test/resources/web), each only if its files exist;
#  - /system/bin/ping (link to this machine's ping) and /storage/emulated/0, as a phone has them.
# Usage: bash stubs/hosts.sh start | stop | run CMD ARGS...   (run: start, CMD, stop; exits with CMD's code)
# Run state: target/hosts/ or $HOSTS_DIR (relative paths are taken from the repo root).
set -eu
CALLER=$PWD; ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
RUN=${HOSTS_DIR:-target/hosts}
case $RUN in /*) ;; *) RUN=$ROOT/$RUN ;; esac
NS=urlnet; VETH0=urlveth0; VETH1=urlveth1; HOST_IP=10.77.0.1; SRV_IP=10.77.0.2; BCAST=10.77.0.255
SMB=$RUN/samba; CONF=$SMB/smb.conf; SMBUSER=urluser; SMBPASS=urlpass1

die() { echo "hosts.sh: $*" >&2; exit 1; }
port_open() { timeout 1 bash -c "</dev/tcp/$1/$2" 2>/dev/null; }
wait_for() { # DESCRIPTION SECONDS COMMAND...: poll COMMAND every 0.2 s
    local what=$1 secs=$2 i; shift 2
    for ((i = 0; i < secs * 5; i++)); do "$@" && return 0; sleep 0.2; done
    die "timed out after ${secs}s waiting for $what (logs in $RUN)"
}
kill_pids() { # PID...: TERM all, wait up to 5 s for all to exit, then KILL the rest
    local p i left
    [ $# -gt 0 ] || return 0
    kill "$@" 2>/dev/null || true
    for ((i = 0; i < 25; i++)); do
        left=; for p; do kill -0 "$p" 2>/dev/null && left=1; done
        [ -n "$left" ] || return 0; sleep 0.2
    done
    kill -9 "$@" 2>/dev/null || true
}
take_pidfile() { # FILE [CMDLINE-MARKER]: add the pid in FILE to PIDS (if its command line has the marker)
    [ -s "$1" ] || return 0
    local p; p=$(head -n1 "$1" | tr -dc 0-9)
    if [ -n "$p" ] && { [ -z "${2:-}" ] || tr '\0' ' ' <"/proc/$p/cmdline" 2>/dev/null | grep -q -- "$2"; }; then
        PIDS+=("$p")
    fi
    rm -f "$1"
}

do_stop() {
    PIDS=() # smbd, nmbd, samba-dcerpcd (outlives smbd by ~60 s) from the pid dir, the python stand-ins
    for f in "$SMB"/pid/*.pid; do take_pidfile "$f"; done
    take_pidfile "$RUN/sqlserver.pid" sqlserver.py
    take_pidfile "$RUN/web.pid" http.server
    # plus anything else still running inside the namespace (e.g. daemons whose run dir was wiped)
    if ip netns list | grep -qw "$NS"; then PIDS+=($(ip netns pids "$NS")); fi
    kill_pids ${PIDS[@]+"${PIDS[@]}"}
    ip netns del "$NS" 2>/dev/null || true
    ip link del "$VETH0" 2>/dev/null || true
    echo "hosts.sh: stopped"
}

start_samba() {
    rm -rf "$SMB" "$RUN/share"
    mkdir -p "$SMB"/{private,lock,state,cache,pid,ncalrpc,log}
    cp -r stubs/share "$RUN/share"
    mkdir -p "$RUN/share/Music"
    python3 - "$RUN/share/Music/tone.wav" <<'EOF'
import math, struct, sys, wave
rate = 8000
with wave.open(sys.argv[1], "wb") as w:
    w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
    w.writeframes(b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * 440 * i / rate)))
                           for i in range(rate)))
EOF
    cat >"$CONF" <<EOF
[global]
    server role = standalone server
    passdb backend = tdbsam
    netbios name = URLSERVER
    workgroup = WORKGROUP
    # A plain member of the workgroup, as most PCs are: no master browser, so its node status
    # lists the workgroup as its group, not __MSBROWSE__.
    local master = no
    interfaces = $VETH1
    bind interfaces only = yes
    private dir = $SMB/private
    lock directory = $SMB/lock
    state directory = $SMB/state
    cache directory = $SMB/cache
    pid directory = $SMB/pid
    ncalrpc dir = $SMB/ncalrpc
    log file = $SMB/log/%m.log
    load printers = no
    printing = bsd
    printcap name = /dev/null
    disable spoolss = yes
[files]
    path = $RUN/share
    read only = no
    valid users = $SMBUSER
    force user = root
EOF
    id "$SMBUSER" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$SMBUSER"
    printf '%s\n%s\n' "$SMBPASS" "$SMBPASS" | smbpasswd -c "$CONF" -s -a "$SMBUSER" >/dev/null

    ip netns add "$NS"
    ip link add "$VETH0" type veth peer name "$VETH1"
    ip link set "$VETH1" netns "$NS"
    ip addr add "$HOST_IP/24" dev "$VETH0"
    ip link set "$VETH0" up
    ip netns exec "$NS" ip addr add "$SRV_IP/24" dev "$VETH1"
    ip netns exec "$NS" ip link set "$VETH1" up
    ip netns exec "$NS" ip link set lo up

    ip netns exec "$NS" smbd -D -l "$SMB/log" -s "$CONF"
    ip netns exec "$NS" nmbd -D -l "$SMB/log" -s "$CONF"
    wait_for "smbd on $SRV_IP:445" 60 port_open "$SRV_IP" 445
    wait_for "nmbd to answer URLSERVER on $BCAST" 60 \
        bash -c "nmblookup -B $BCAST URLSERVER 2>/dev/null | grep -q '^$SRV_IP URLSERVER<00>'"
    smbclient -L "//$SRV_IP" -U "$SMBUSER%$SMBPASS" -g 2>/dev/null | grep -q '^Disk|files|' ||
        die "smbclient -L //$SRV_IP does not list the share 'files'"
    echo "hosts.sh: Samba URLSERVER on $SRV_IP (share //$SRV_IP/files, $SMBUSER/$SMBPASS), this machine $HOST_IP"
}

start_python() { # NAME PORT ARGS...: start a python3 stand-in on 127.0.0.1:PORT, pid in RUN/NAME.pid
    local name=$1 port=$2; shift 2
    port_open 127.0.0.1 "$port" && die "127.0.0.1:$port is already taken (not by this script's pid files)"
    nohup python3 "$@" >"$RUN/$name.log" 2>&1 </dev/null &
    echo $! >"$RUN/$name.pid"
    wait_for "$name on 127.0.0.1:$port (see $RUN/$name.log)" 60 port_open 127.0.0.1 "$port"
    echo "hosts.sh: $name on 127.0.0.1:$port"
}

do_start() {
    do_stop >/dev/null
    mkdir -p "$RUN"
    [ -e /system/bin/ping ] || { mkdir -p /system/bin && ln -s "$(command -v ping)" /system/bin/ping; }
    mkdir -p /storage/emulated/0
    start_samba
    if [ -f stubs/sqlserver.py ]; then
        start_python sqlserver 1433 stubs/sqlserver.py --port 1433 --record "$RUN/sql-record.jsonl"
    else echo "hosts.sh: note: stubs/sqlserver.py missing, no SQL Server stand-in"; fi
    if [ -d src/test/resources/web ]; then
        start_python web 8088 -m http.server 8088 --bind 127.0.0.1 --directory src/test/resources/web
    else echo "hosts.sh: note: src/test/resources/web missing, no web host on 8088"; fi
}

case ${1:-} in
    start) do_start ;;
    stop) do_stop ;;
    run)
        shift; [ $# -gt 0 ] || die "usage: $0 run CMD ARGS..."
        trap 'do_stop' EXIT; trap 'exit 130' INT; trap 'exit 143' TERM
        do_start
        # CMD runs in the caller's dir, in the background (keeping stdin) so TERM/INT reach it at once
        cd "$CALLER"; set +e; "$@" <&0 & child=$!
        trap 'kill -TERM $child 2>/dev/null' INT TERM
        wait $child; rc=$?
        while kill -0 $child 2>/dev/null; do wait $child; rc=$?; done
        exit $rc ;;
    *) die "usage: $0 start | stop | run CMD ARGS..." ;;
esac
