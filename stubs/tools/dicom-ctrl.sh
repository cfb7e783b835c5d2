#!/bin/sh
# Stand-in for the DICOM component's control, $HOME/component/dicom/ctrl: the server's DICOM storage
# server, here dcmtk's storescp on the settings of mellevex.util.SystemConfig ($HOME/var/dicom/server.cfg
# over $HOME/component/dicom/cfg/server.cfg: PORT_TCP, AE_TITLE, PREFERRED_TS, MAX_PDU, timeouts).
# run folder: component/dicom/ctrl
# Usage: ctrl status|stop|start. status prints OK while it runs, else "Not running". The pid file is
# $HOME/var/run/dicom.pid (DICOM_PID), objects received go to $HOME/var/dicom/incoming, its output to
# $HOME/var/log/dicom.log. The run folder is the one the tool lies in (its callers don't all pass HOME).
case "$0" in */component/dicom/ctrl) HOME="${0%/component/dicom/ctrl}" ;; esac
pidfile="$HOME/var/run/dicom.pid"
setting() {
  v=$(/bin/sed -n "s/^$1=\"\(.*\)\"\$/\1/p" "$HOME/var/dicom/server.cfg" 2>/dev/null)
  [ -n "$v" ] || v=$(/bin/sed -n "s/^$1=\"\(.*\)\"\$/\1/p" "$HOME/component/dicom/cfg/server.cfg")
  echo "$v"
}
running() {
  [ -f "$pidfile" ] && read -r pid < "$pidfile" && kill -0 "$pid" 2>/dev/null
}
case "$1" in
  status)
    if running; then echo OK; else echo "Not running"; fi ;;
  stop)
    running && kill "$pid"
    /bin/rm -f "$pidfile" ;;
  start)
    running && exit 0
    case "$(setting PREFERRED_TS)" in xe|xE) ts=+xe ;; xb|xB) ts=+xb ;; xi|xI) ts=+xi ;; *) ts=+x= ;; esac
    opts=""
    [ "$(setting MAX_PDU)" -gt 0 ] 2>/dev/null && opts="$opts -pdu $(setting MAX_PDU)"
    [ "$(setting CONNECTION_TIMEOUT)" -gt 0 ] 2>/dev/null && opts="$opts -ta $(setting CONNECTION_TIMEOUT)"
    [ "$(setting RECEIVE_TIMEOUT)" -gt 0 ] 2>/dev/null && opts="$opts -td $(setting RECEIVE_TIMEOUT)"
    /bin/mkdir -p "$HOME/var/dicom/incoming" "$HOME/var/run" "$HOME/var/log"
    /usr/bin/storescp -aet "$(setting AE_TITLE)" $ts $opts -od "$HOME/var/dicom/incoming" "$(setting PORT_TCP)" \
      >> "$HOME/var/log/dicom.log" 2>&1 < /dev/null &
    echo $! > "$pidfile" ;;
  *)
    echo "usage: ctrl status|stop|start" >&2; exit 2 ;;
esac
