#!/usr/bin/env python3
"""HTTP upload receiver on 127.0.0.1 for quarivia.HTTPFileUpload: a multipart/form-data POST to any
path stores its "file" part in DIR under the part's file name (and answers 200); GET serves DIR.

usage: upload_server.py [--port 8099] [--dir /tmp/http-uploads]
"""
import argparse
import email.parser
import email.policy
import functools
import http.server
import os

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=8099)
ap.add_argument("--dir", default="/tmp/http-uploads")
a = ap.parse_args()
os.makedirs(a.dir, exist_ok=True)


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_POST(self):
        n = int(self.headers.get("Content-Length", 0) or 0)
        if n:
            body = self.rfile.read(n)
        else:  # chunked
            body = b""
            while True:
                size = int(self.rfile.readline().strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    break
                body += self.rfile.read(size)
                self.rfile.readline()
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body)
        saved = []
        for part in msg.iter_parts():
            name = part.get_filename()
            if name:
                name = os.path.basename(name)
                with open(os.path.join(a.dir, name), "wb") as f:
                    f.write(part.get_payload(decode=True))
                saved.append(name)
        self.send_response(200 if saved else 400)
        self.end_headers()
        self.wfile.write(("saved " + " ".join(saved) + "\n").encode())


srv = http.server.ThreadingHTTPServer(("127.0.0.1", a.port), functools.partial(Handler, directory=a.dir))
print("upload server on 127.0.0.1:%d, files in %s" % (a.port, a.dir), flush=True)
srv.serve_forever()
