#!/bin/sh
# Stand-in for the HL7 component's control, $HOME/component/hl7/ctrl: the server's HL7 message server,
# here a small listener on the port of $HOME/var/hl7/server.cfg (HL7_PORT, 2575 when unset) that answers
# each message (MLLP) with an accept (MSA|AA). It runs only when HL7_TOGGLE is "on".
# run folder: component/hl7/ctrl
# Usage: ctrl status|stop|start. status prints DISABLED when HL7 is off, OK while it runs, else
# "Not running". The pid file is $HOME/var/run/hl7.pid (HL7_PID), the messages go to $HOME/var/log/hl7.log.
case "$0" in */component/hl7/ctrl) HOME="${0%/component/hl7/ctrl}" ;; esac
pidfile="$HOME/var/run/hl7.pid"
setting() {
  /bin/sed -n "s/^$1=\"\(.*\)\"\$/\1/p" "$HOME/var/hl7/server.cfg" 2>/dev/null
}
running() {
  [ -f "$pidfile" ] && read -r pid < "$pidfile" && kill -0 "$pid" 2>/dev/null
}
case "$1" in
  status)
    if [ "$(setting HL7_TOGGLE)" != on ]; then echo DISABLED; elif running; then echo OK; else echo "Not running"; fi ;;
  stop)
    running && kill "$pid"
    /bin/rm -f "$pidfile" ;;
  start)
    [ "$(setting HL7_TOGGLE)" = on ] || exit 0
    running && exit 0
    port=$(setting HL7_PORT)
    /bin/mkdir -p "$HOME/var/run" "$HOME/var/log"
    /usr/bin/perl -MIO::Socket::INET -e '
      $s = IO::Socket::INET->new(LocalAddr => "127.0.0.1", LocalPort => $ARGV[0], Listen => 5, ReuseAddr => 1)
        or die "hl7: port $ARGV[0]: $!\n";
      $| = 1; $/ = "\x1c\r";
      while ($c = $s->accept) {
        while (defined($m = <$c>)) {
          print "$m\n"; @f = split /\|/, (split /\r/, $m)[0];
          print $c "\x0bMSH|^~\\&|$f[4]|$f[5]|$f[2]|$f[3]|||ACK|$f[9]|P|2.3\rMSA|AA|$f[9]\r\x1c\r";
        }
        close $c;
      }' "${port:-2575}" >> "$HOME/var/log/hl7.log" 2>&1 < /dev/null &
    echo $! > "$pidfile" ;;
  *)
    echo "usage: ctrl status|stop|start" >&2; exit 2 ;;
esac
