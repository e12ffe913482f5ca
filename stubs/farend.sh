#!/usr/bin/env bash
# Stand-in for the far end of a connection (the VPN's servers, not part of this project), all on
# 127.0.0.1: installs Debian's openssh-server, microsocks and stunnel4, and starts
#   an SSH server on 2222 (user kaiho, password kaiho, TCP forwarding allowed),
#   a SOCKS5 server on 1234, which the app's SSH forward reaches,
#   relay.py on 2280 (payload, then HTTP/1.1 101, then the SSH server),
#   TLS fronts with a certificate that the tests' JVM trusts: 2443 before the relay, 2444 before SSH.
# Usage: bash stubs/farend.sh [stop]
set -e
dir=/tmp/kaiho-farend
stop() {
    for pid in "$dir"/*.pid; do [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null; rm -f "$pid"; done
    return 0
}
stop
[ "$1" = stop ] && exit 0

if ! (command -v sshd && command -v microsocks && command -v stunnel4 && command -v openssl) >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server microsocks stunnel4 openssl python3 >/dev/null
fi
mkdir -p "$dir" /run/sshd
id kaiho >/dev/null 2>&1 || useradd -m -s /bin/sh kaiho
echo kaiho:kaiho | chpasswd
if [ ! -f "$dir/trust.jks" ]; then
    ssh-keygen -q -t ed25519 -N '' -f "$dir/host_key"
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias farend -file "$dir/cert.pem" -keystore "$dir/trust.jks" -storetype JKS -storepass farend >/dev/null 2>&1
fi

/usr/sbin/sshd -f /dev/null -o ListenAddress=127.0.0.1 -o Port=2222 -o HostKey="$dir/host_key" -o PidFile="$dir/sshd.pid" \
    -o PasswordAuthentication=yes -o UsePAM=no -o AllowTcpForwarding=yes
setsid microsocks -i 127.0.0.1 -p 1234 >"$dir/microsocks.log" 2>&1 < /dev/null & echo $! > "$dir/microsocks.pid"
setsid python3 "$(dirname "$0")/relay.py" 2280 2222 >"$dir/relay.log" 2>&1 < /dev/null & echo $! > "$dir/relay.pid"
cat > "$dir/stunnel.conf" <<CONF
foreground = no
pid = $dir/stunnel.pid
output = $dir/stunnel.log
cert = $dir/cert.pem
key = $dir/key.pem
[payload]
accept = 127.0.0.1:2443
connect = 127.0.0.1:2280
[ssh]
accept = 127.0.0.1:2444
connect = 127.0.0.1:2222
CONF
stunnel4 "$dir/stunnel.conf"
sleep 1
echo "far end on 127.0.0.1: ssh 2222 (kaiho/kaiho), socks5 1234, relay 2280, tls->relay 2443, tls->ssh 2444; logs in $dir"
