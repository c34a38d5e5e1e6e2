#!/usr/bin/env python3
"""Stand-in for the VoIP tunnel server (setting tunnelserveraddress=127.0.0.1:PORT).

It speaks the project's own tunnel protocol as quarivia.TTunnel / TunnelSender / TClientSock pack it:
frames [0x51][type][length:2][body] over TCP. A body is XOR-encoded with the key (setting
tunnelkey, default "quarivia-tunnel"); decoded it holds records separated by the bytes 2,30, each
record with every byte 2 doubled: [channel:2][port:2][hostlength:1][host][payload]. Type 15 is
filler and dropped. Each record is relayed by UDP to host:port from one UDP socket per client and
channel; datagrams coming back to that socket go to the client as one frame of the same type
holding one encoded record [channel][source port][hostlength][source host][payload].
It counts the records it relayed and returned per type; a connection that sends "STAT" instead of
a frame gets them as one line "relayed T:N ... returned T:N ..." (printf STAT | nc 127.0.0.1 PORT).

usage: tunnel_server.py [--port 5080] [--bind 127.0.0.1] [--key KEY]
"""
import argparse
import asyncio
import socket
import struct

SEP = 30
STATS = {"relayed": {}, "returned": {}}


def count(kind, typ):
    STATS[kind][typ] = STATS[kind].get(typ, 0) + 1


def xor(data, key):
    return bytes(b ^ key[i % len(key)] for i, b in enumerate(data))


def split_records(body):
    """Undo the byte stuffing and split at the separator 2,30."""
    recs, cur, i = [], bytearray(), 0
    while i < len(body):
        b = body[i]
        if b == 2 and i + 1 < len(body):
            nxt = body[i + 1]
            if nxt == 2:
                cur.append(2)
                i += 2
                continue
            if nxt == SEP:
                recs.append(bytes(cur))
                cur = bytearray()
                i += 2
                continue
        cur.append(b)
        i += 1
    recs.append(bytes(cur))
    return recs


def parse(rec):
    if len(rec) < 5:
        return None
    chan, port, hl = struct.unpack(">HHB", rec[:5])
    if len(rec) < 5 + hl or port == 0:
        return None
    try:
        host = rec[5:5 + hl].decode("ascii")
    except UnicodeDecodeError:
        return None
    return chan, host, port, rec[5 + hl:]


class Client:
    def __init__(self, reader, writer, key, bind):
        self.reader, self.writer, self.key, self.bind = reader, writer, key, bind
        self.chans = {}  # channel -> (udp socket, last type)
        self.loop = asyncio.get_running_loop()

    def chan(self, ch, typ):
        if ch not in self.chans:
            s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            s.bind((self.bind, 0))
            s.setblocking(False)
            self.chans[ch] = [s, typ]
            print("tunnel: channel %d (type %d) relayed from udp port %d" % (ch, typ, s.getsockname()[1]), flush=True)
            self.loop.add_reader(s.fileno(), self.back, ch)
        self.chans[ch][1] = typ
        return self.chans[ch][0]

    def back(self, ch):
        s, typ = self.chans[ch]
        try:
            data, (host, port) = s.recvfrom(65535)
        except OSError:
            return
        h = host.encode()
        body = xor(struct.pack(">HHB", ch, port, len(h)) + h + data, self.key)
        count("returned", typ)
        self.writer.write(struct.pack(">BBH", 0x51, typ, len(body)) + body)

    def relay(self, typ, body):
        if typ == 15:
            return
        recs = [parse(r) for r in split_records(xor(body, self.key))]
        if not all(recs):
            # a buffer sent twice by TunnelSender is encoded twice, that is plain
            recs = [parse(r) for r in split_records(body)]
        for r in recs:
            if r:
                ch, host, port, payload = r
                try:
                    self.chan(ch, typ).sendto(payload, (host, port))
                    count("relayed", typ)
                except OSError as e:
                    print("tunnel: send to %s:%d failed: %s" % (host, port, e), flush=True)

    async def run(self):
        try:
            while True:
                head = await self.reader.readexactly(4)
                if head == b"STAT":
                    self.writer.write((" ".join("%s %s" % (k, " ".join("%d:%d" % t for t in sorted(v.items())))
                                                for k, v in STATS.items()) + "\n").encode())
                    break
                magic, typ, n = struct.unpack(">BBH", head)
                if magic != 0x51:
                    break
                self.relay(typ, await self.reader.readexactly(n))
        except (asyncio.IncompleteReadError, ConnectionError):
            pass
        for s, _ in self.chans.values():
            self.loop.remove_reader(s.fileno())
            s.close()
        self.writer.close()


async def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=5080)
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--key", default="quarivia-tunnel")
    a = ap.parse_args()
    key = a.key.encode()
    srv = await asyncio.start_server(lambda r, w: Client(r, w, key, a.bind).run(), a.bind, a.port)
    print("tunnel server on %s:%d" % (a.bind, srv.sockets[0].getsockname()[1]), flush=True)
    async with srv:
        await srv.serve_forever()


if __name__ == "__main__":
    asyncio.run(main())
