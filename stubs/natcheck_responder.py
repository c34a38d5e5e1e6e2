#!/usr/bin/env python3
"""Stand-in for the NAT-check server that quarivia.Natcheck asks (settings stunserver / natserver).

Natcheck sends the datagram "GG2" and reads the reply "... is IP:PORT;" (the address and port the
server saw). On 127.0.0.1 the address seen is a local one, which Natcheck ignores, so --public
tells the address to answer in its place, as a NAT in front of the phone would show it (default
198.51.100.7, a documentation address); the port is the one seen.

usage: natcheck_responder.py [--port 3478] [--bind 127.0.0.1] [--public ADDR]
"""
import argparse
import socket

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=3478)
ap.add_argument("--bind", default="127.0.0.1")
ap.add_argument("--public", default="198.51.100.7")
a = ap.parse_args()
s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
s.bind((a.bind, a.port))
print("natcheck responder on %s:%d" % s.getsockname(), flush=True)
while True:
    data, (host, port) = s.recvfrom(2048)
    if data.startswith(b"GG2"):
        s.sendto(("your address is %s:%d;" % (a.public or host, port)).encode(), (host, port))
