#!/usr/bin/env python3
# Stand-in for the far end's HTTP front (a server, not rebuilt here): reads the payload up to the
# blank line, answers HTTP/1.1 101, then pipes the connection to the SSH server.
# Usage: relay.py LISTEN_PORT SSH_PORT (both on 127.0.0.1)
import socket, sys, threading

def pipe(source, destination):
    try:
        while data := source.recv(4096):
            destination.sendall(data)
    except OSError:
        pass
    for side in (source, destination):
        try:
            side.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass

def handle(client):
    data = b""
    while b"\r\n\r\n" not in data:
        chunk = client.recv(4096)
        if not chunk:
            return client.close()
        data += chunk
    request, rest = data.split(b"\r\n\r\n", 1)
    print("relay:", request.split(b"\r\n")[0].decode(errors="replace"), flush=True)
    client.sendall(b"HTTP/1.1 101 Switching Protocols\r\n\r\n")
    ssh = socket.create_connection(("127.0.0.1", int(sys.argv[2])))
    ssh.sendall(rest)
    threading.Thread(target=pipe, args=(client, ssh), daemon=True).start()
    pipe(ssh, client)

server = socket.create_server(("127.0.0.1", int(sys.argv[1])))
while True:
    threading.Thread(target=handle, args=(server.accept()[0],), daemon=True).start()
