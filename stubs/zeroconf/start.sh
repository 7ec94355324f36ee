#!/bin/sh
# Starts the stand-in for the station's data server (ZeroconfServer.java beside this file) on the
# project's own test host: a network namespace joined to this host by a veth pair. The app holds
# UDP port 22222 on every address of this host, so the two can't share one network. The file
# hosts beside this one points zeroconf.example at the namespace's address for the test JVM.
# Run as root; safe to run again (it restarts the server). Usage: start.sh DATA_DIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
data=$(cd "$1" && pwd)
ns=cwzeroconf
if ! ip netns list | grep -qw $ns; then
    ip netns add $ns
    ip link add cwz-host type veth peer name cwz-ns netns $ns
    ip addr add 169.254.22.1/30 dev cwz-host
    ip link set cwz-host up
    ip -n $ns addr add 169.254.22.2/30 dev cwz-ns
    ip -n $ns link set cwz-ns up
fi
# Stop an earlier server, then start this one and wait until it listens.
ip netns pids $ns | xargs -r kill
while [ -n "$(ip netns pids $ns)" ]; do sleep 0.1; done
setsid nohup ip netns exec $ns java "$here/ZeroconfServer.java" "$data" > "$data.log" 2>&1 &
for i in $(seq 100); do
    if ip netns exec $ns ss -uln | grep -q ':22222 '; then
        exit 0
    fi
    sleep 0.2
done
echo "the zeroconf stand-in did not start: see $data.log" >&2
exit 1
