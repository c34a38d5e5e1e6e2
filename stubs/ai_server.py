#!/usr/bin/env python3
"""Stand-in for the AI voice service of quarivia.AiSession (setting ai_url=wss://127.0.0.1:PORT/v1/realtime).

A WebSocket server over TLS (AiSession connects through TTLS, which always speaks TLS; the certificate is a
self-signed one made with openssl in DIR) that speaks the part of the realtime protocols AiSession uses:
- ChatGPT form: session.update -> session.updated; input_audio_buffer.append (base64 16-bit PCM at the session's
  input rate) is collected; after --turn-ms of collected audio (unless turn_detection is null), or on
  response.create after input_audio_buffer.commit, it answers with the collected audio sent back as
  response.output_audio.delta messages (at the session's output rate) and, when the session asks for text, a
  response.output_text.delta "heard N bytes (M ms) of audio, peak P"; response.create with instructions (a text
  sent by the phone) is answered with the text delta "you said: TEXT (N characters)"; response.cancel drops what
  is still to be sent; every answer ends with response.done.
- Gemini form: setup -> setupComplete; realtimeInput audio is collected and answered the same way, as serverContent
  audio {mimeType audio/pcm;rate=R, data} (the form AiSession reads), realtimeInput text with a serverContent text part.
The Authorization: Bearer header must carry a key (any), else the upgrade is refused with 401.

usage: ai_server.py [--port 8765] [--dir /tmp/ai-server] [--turn-ms 1000]
"""
import argparse
import asyncio
import base64
import hashlib
import json
import os
import ssl
import struct
import subprocess
import sys

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"


def resample(pcm, rin, rout):
    """16-bit mono PCM from rin to rout Hz (linear interpolation)."""
    if rin == rout or not pcm:
        return pcm
    n = len(pcm) // 2
    s = struct.unpack("<%dh" % n, pcm[:n * 2])
    m = n * rout // rin
    out = []
    for i in range(m):
        x = i * rin / rout
        j = int(x)
        a = s[min(j, n - 1)]
        b = s[min(j + 1, n - 1)]
        out.append(int(a + (b - a) * (x - j)))
    return struct.pack("<%dh" % m, *out)


def peak(pcm):
    n = len(pcm) // 2
    return max((abs(v) for v in struct.unpack("<%dh" % n, pcm[:n * 2])), default=0)


class Session:
    def __init__(self, writer, turn_ms):
        self.w = writer
        self.turn_ms = turn_ms
        self.rate_in = 24000
        self.rate_out = 24000
        self.text = False
        self.turns = True
        self.gemini = False
        self.buf = bytearray()
        self.cancelled = False
        self.n = 0

    async def send(self, obj):
        data = json.dumps(obj, separators=(",", ":")).encode()
        head = bytes([0x81])
        if len(data) < 126:
            head += bytes([len(data)])
        elif len(data) < 65536:
            head += bytes([126]) + struct.pack(">H", len(data))
        else:
            head += bytes([127]) + struct.pack(">Q", len(data))
        self.w.write(head + data)
        await self.w.drain()

    def rid(self):
        self.n += 1
        return "resp_%d" % self.n

    async def answer_audio(self):
        pcm, self.buf = bytes(self.buf), bytearray()
        if not pcm:
            await self.send({"type": "response.done", "response": {"id": self.rid(), "status": "completed"}})
            return
        self.cancelled = False
        ms = len(pcm) // 2 * 1000 // self.rate_in
        info = "heard %d bytes (%d ms) of audio, peak %d" % (len(pcm), ms, peak(pcm))
        print("answer: audio, " + info, flush=True)
        out = resample(pcm, self.rate_in, self.rate_out)
        step = self.rate_out // 10 * 2  # 100 ms
        rid = self.rid()
        for i in range(0, len(out), step):
            if self.cancelled:
                break
            b64 = base64.b64encode(out[i:i + step]).decode()
            if self.gemini:
                await self.send({"serverContent": {"audio": {"mimeType": "audio/pcm;rate=%d" % self.rate_out, "data": b64}}})
            else:
                await self.send({"type": "response.output_audio.delta", "response_id": rid, "delta": b64})
        if self.text:
            await self.answer_text(info, rid)
        elif not self.gemini:
            await self.send({"type": "response.done", "response": {"id": rid, "status": "completed"}})

    async def answer_text(self, text, rid=None):
        print("answer: " + text, flush=True)
        if self.gemini:
            await self.send({"serverContent": {"modelTurn": {"parts": [{"text": text}]}, "turnComplete": True}})
            return
        rid = rid or self.rid()
        await self.send({"type": "response.output_text.delta", "response_id": rid, "delta": text})
        await self.send({"type": "response.done", "response": {"id": rid, "status": "completed"}})

    async def audio_in(self, b64):
        self.buf += base64.b64decode(b64)
        if self.turns and len(self.buf) // 2 * 1000 // self.rate_in >= self.turn_ms:
            await self.answer_audio()

    async def message(self, text):
        m = json.loads(text)
        t = m.get("type", "")
        if "setup" in m:
            self.gemini = True
            modes = m["setup"].get("generationConfig", {}).get("response_modalities", ["AUDIO"])
            self.text = "TEXT" in modes
            await self.send({"setupComplete": {}})
        elif "realtimeInput" in m:
            ri = m["realtimeInput"]
            if "audio" in ri:
                mt = ri["audio"].get("mimeType", "")
                if "rate=" in mt:
                    self.rate_in = int(mt.split("rate=")[1])
                await self.audio_in(ri["audio"].get("data", ""))
            elif "text" in ri:
                await self.answer_text("you said: %s (%d characters)" % (ri["text"], len(ri["text"])))
        elif t == "session.update":
            s = m.get("session", {})
            self.text = "text" in s.get("output_modalities", ["audio"])
            a = s.get("audio", {})
            self.rate_in = a.get("input", {}).get("format", {}).get("rate", self.rate_in)
            self.rate_out = a.get("output", {}).get("format", {}).get("rate", self.rate_out)
            self.turns = a.get("input", {}).get("turn_detection", {}) is not None
            await self.send({"type": "session.updated", "event_id": m.get("event_id", ""),
                             "session": {"input_rate": self.rate_in, "output_rate": self.rate_out}})
        elif t == "input_audio_buffer.append":
            await self.audio_in(m.get("audio", ""))
        elif t == "input_audio_buffer.commit":
            await self.send({"type": "input_audio_buffer.committed", "bytes": len(self.buf)})
        elif t == "response.create":
            r = m.get("response", {})
            if r.get("instructions"):
                await self.answer_text("you said: %s (%d characters)" % (r["instructions"], len(r["instructions"])))
            else:
                await self.answer_audio()
        elif t == "response.cancel":
            self.cancelled = True
            await self.send({"type": "response.done", "response": {"status": "cancelled"}})
        else:
            await self.send({"type": "error", "error": {"message": "unknown event " + t}})


async def handle(reader, writer, turn_ms):
    try:
        head = await reader.readuntil(b"\r\n\r\n")
        lines = head.decode("latin-1").split("\r\n")
        hdr = {}
        for ln in lines[1:]:
            if ":" in ln:
                k, v = ln.split(":", 1)
                hdr[k.strip().lower()] = v.strip()
        key = hdr.get("sec-websocket-key", "")
        auth = hdr.get("authorization", "")
        print("connect: %s auth=%s" % (lines[0], "yes" if auth.startswith("Bearer ") and len(auth) > 7 else "no"), flush=True)
        if not key or not (auth.startswith("Bearer ") and len(auth) > 7):
            writer.write(b"HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
            await writer.drain()
            return
        accept = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
        writer.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                      "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
        await writer.drain()
        s = Session(writer, turn_ms)
        if "/v1/realtime" in lines[0]:
            await s.send({"type": "session.created", "session": {"id": "sess_standin"}})
        msg = bytearray()
        while True:
            b0, b1 = await reader.readexactly(2)
            op, n = b0 & 0x0F, b1 & 0x7F
            if n == 126:
                n = struct.unpack(">H", await reader.readexactly(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", await reader.readexactly(8))[0]
            mask = await reader.readexactly(4) if b1 & 0x80 else b"\0\0\0\0"
            data = bytes(c ^ mask[i % 4] for i, c in enumerate(await reader.readexactly(n)))
            if op == 8:
                writer.write(b"\x88\x00")
                await writer.drain()
                break
            if op == 9:
                writer.write(bytes([0x8A, len(data)]) + data)
                continue
            if op in (0, 1, 2):
                msg += data
                if b0 & 0x80:
                    text, msg = msg.decode("utf-8", "replace"), bytearray()
                    try:
                        await s.message(text)
                    except ValueError:
                        await s.send({"type": "error", "error": {"message": "invalid json"}})
    except (asyncio.IncompleteReadError, ConnectionError, ssl.SSLError):
        pass
    finally:
        print("disconnect", flush=True)
        writer.close()


async def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--dir", default="/tmp/ai-server")
    ap.add_argument("--turn-ms", type=int, default=1000)
    a = ap.parse_args()
    os.makedirs(a.dir, exist_ok=True)
    cert, key = os.path.join(a.dir, "cert.pem"), os.path.join(a.dir, "key.pem")
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj",
                        "/CN=127.0.0.1", "-keyout", key, "-out", cert], check=True, capture_output=True)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv = await asyncio.start_server(lambda r, w: handle(r, w, a.turn_ms), a.bind, a.port, ssl=ctx)
    print("AI stand-in listening on %s:%d" % (a.bind, srv.sockets[0].getsockname()[1]), flush=True)
    async with srv:
        await srv.serve_forever()


if __name__ == "__main__":
    try:
        asyncio.run(main())
    except KeyboardInterrupt:
        sys.exit(0)
