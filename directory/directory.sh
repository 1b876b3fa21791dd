#!/bin/sh
# Starts or stops the project's OpenLDAP slapd on ldap://localhost:10389 (run as root).
#   directory.sh start   fresh temporary folder, config, schema and seed data, then slapd
#   directory.sh stop    ends that slapd by its process id and removes its folder
#   directory.sh run CMD starts it, runs CMD, stops it and exits with CMD's status
set -e
SRC=$(cd "$(dirname "$0")" && pwd)
STATE=/tmp/security-directory.path
case "$1" in
start)
	"$0" stop
	DIR=$(mktemp -d /tmp/security-directory.XXXXXX)
	mkdir "$DIR/data"
	sed -e "s|@DIR@|$DIR|g" -e "s|@SRC@|$SRC|g" "$SRC/slapd.conf" > "$DIR/slapd.conf"
	slapadd -q -f "$DIR/slapd.conf" -l "$SRC/seed.ldif"
	slapd -f "$DIR/slapd.conf" -h ldap://localhost:10389/
	echo "$DIR" > "$STATE"
	for i in $(seq 50); do
		ldapsearch -x -H ldap://localhost:10389/ -b dc=junit,dc=net -s base >/dev/null 2>&1 && exit 0
		sleep 0.2
	done
	echo "slapd did not answer" >&2
	exit 1
	;;
stop)
	[ -f "$STATE" ] || exit 0
	DIR=$(cat "$STATE")
	if [ -f "$DIR/slapd.pid" ]; then
		PID=$(cat "$DIR/slapd.pid")
		kill "$PID" 2>/dev/null || true
		while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done
	fi
	rm -rf "$DIR" "$STATE"
	;;
run)
	shift
	"$0" start
	set +e
	"$@"
	STATUS=$?
	"$0" stop
	exit $STATUS
	;;
*)
	echo "usage: $0 start|stop|run CMD" >&2
	exit 2
	;;
esac
