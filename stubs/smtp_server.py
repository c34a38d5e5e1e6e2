#!/usr/bin/env python3
"""SMTP server on 127.0.0.1 for quarivia.SMTPClient (python3-aiosmtpd), with AUTH LOGIN on a plain
connection. Every mail received is written to DIR as mail_N.eml, headed by "X-Auth-User: <login>"
(empty when the client did not log in) and "X-Rcpt: <recipients>".

usage: smtp_server.py [--port 2025] [--dir /tmp/smtp-mails] [--user alice --password secret]
"""
import argparse
import os
import time

from aiosmtpd.controller import Controller
from aiosmtpd.smtp import AuthResult, LoginPassword

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=2025)
ap.add_argument("--dir", default="/tmp/smtp-mails")
ap.add_argument("--user", default="alice")
ap.add_argument("--password", default="secret")
a = ap.parse_args()
os.makedirs(a.dir, exist_ok=True)


def authenticator(server, session, envelope, mechanism, auth_data):
    ok = isinstance(auth_data, LoginPassword) and auth_data.login.decode() == a.user \
        and auth_data.password.decode() == a.password
    if ok:
        session.quarivia_user = a.user
    return AuthResult(success=ok)


class Saver:
    async def handle_DATA(self, server, session, envelope):
        user = getattr(session, "quarivia_user", "")
        n = len(os.listdir(a.dir)) + 1
        with open(os.path.join(a.dir, "mail_%d.eml" % n), "wb") as f:
            f.write(("X-Auth-User: %s\r\nX-Rcpt: %s\r\n" % (user, ",".join(envelope.rcpt_tos))).encode())
            f.write(envelope.original_content or envelope.content)
        return "250 OK"


c = Controller(Saver(), hostname="127.0.0.1", port=a.port, authenticator=authenticator,
               auth_require_tls=False)
c.start()
print("smtp server on 127.0.0.1:%d, mails in %s" % (a.port, a.dir), flush=True)
while True:
    time.sleep(3600)
