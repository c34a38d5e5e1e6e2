#!/bin/sh
# Starts the stand-in SIP server (Debian kamailio, see kamailio.cfg) in the background as the current
# user, with its run files in ${KAMAILIO_RUNDIR:-/tmp/quarivia-kamailio}. Does nothing when it runs already.
# Stop it with: kill $(cat /tmp/quarivia-kamailio/kamailio.pid)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
RUNDIR=${KAMAILIO_RUNDIR:-/tmp/quarivia-kamailio}
mkdir -p "$RUNDIR/users"
if [ -f "$RUNDIR/kamailio.pid" ] && kill -0 "$(cat "$RUNDIR/kamailio.pid")" 2>/dev/null; then
	exit 0
fi
# the db_text tables: subscriber (users) and the presence tables (fresh each start: pua writes its table on exit)
cp "$HERE"/users/* "$RUNDIR/users/"
if [ ! -f "$RUNDIR/cert.pem" ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
		-keyout "$RUNDIR/key.pem" -out "$RUNDIR/cert.pem" >/dev/null 2>&1
fi
sed "s#RUNDIR#$RUNDIR#g" "$HERE/kamailio.cfg" > "$RUNDIR/kamailio.cfg"
kamailio -c -f "$RUNDIR/kamailio.cfg" >"$RUNDIR/check.log" 2>&1 || { cat "$RUNDIR/check.log"; exit 1; }
nohup kamailio -f "$RUNDIR/kamailio.cfg" -P "$RUNDIR/kamailio.pid" -w "$RUNDIR" -Y "$RUNDIR" -E -DD \
	>"$RUNDIR/kamailio.log" 2>&1 &
i=0
while [ $i -lt 50 ]; do
	if grep -q "INFO: <core>" "$RUNDIR/kamailio.log" 2>/dev/null && kamcmd -s "unix:$RUNDIR/kamailio_ctl" core.uptime >/dev/null 2>&1; then
		exit 0
	fi
	i=$((i+1)); sleep 0.2
done
cat "$RUNDIR/kamailio.log"
exit 1
