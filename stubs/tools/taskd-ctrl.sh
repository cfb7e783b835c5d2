#!/bin/bash
# Stand-in for the task daemon's control script $HOME/component/taskd/ctrl: starts, stops and checks this
# checkout's own daemon, mellevex.taskd.Taskd, for the run folder the script lies in.
# run folder: component/taskd/ctrl
# Usage: ctrl start|stop|status
#   start   starts the daemon (java -DTaskd=true) unless it runs, writes its pid to component/taskd/taskd.pid;
#           its output goes to var/log/taskd.out. Ports: $MELLEVEX_RMIPORT (RMI registry, default 1099),
#           $MELLEVEX_TASKDPORT (the daemon's socket, default 7071); database $MELLEVEX_DB (default
#           mellevex_<checkout folder name>).
#   stop    sends "stop" to the daemon's socket (mellevex.taskd.TaskdListener), waits for it to end,
#           removes taskd.pid
#   status  prints OK when the daemon answers on its socket, else STOPPED (or NOT RESPONDING)
# It needs the classes built and their class path listed (stubs/taskd.sh does both).
case "$0" in */*) dir=${0%/*} ;; *) dir=. ;; esac
run=$(cd "$dir/../.." && pwd)
self=$(/usr/bin/readlink -f "$0")
root=${self%/stubs/tools/*}
taskd="$run/component/taskd"
pidfile="$taskd/taskd.pid"
portfile="$taskd/taskd.port"

running() {
  [ -f "$pidfile" ] && kill -0 "$(< "$pidfile")" 2>/dev/null
}

# sends a command line to the daemon's socket, prints its answer
ask() {
  local port answer
  port=$(< "$portfile") || return 1
  exec 3<>"/dev/tcp/127.0.0.1/$port" || return 1
  echo "$1" >&3
  read -r -t 10 answer <&3
  exec 3<&-
  echo "$answer"
}

case "$1" in
start)
  if running; then echo "taskd runs already"; exit 0; fi
  cpfile="$root/stubs/target/taskd.classpath"
  if [ ! -f "$cpfile" ]; then echo "no class path $cpfile: run stubs/taskd.sh start" >&2; exit 1; fi
  name=${root##*/}
  db=${MELLEVEX_DB:-mellevex_${name//[^A-Za-z0-9_]/}}
  port=${MELLEVEX_TASKDPORT:-7071}
  echo "$port" > "$portfile"
  /usr/bin/mkdir -p "$run/var/log"
  /usr/bin/java -DTaskd=true -Dmellevex.run="$run" -Dmellevex.db="$db" \
    -Dmellevex.rmiport="${MELLEVEX_RMIPORT:-1099}" -Dmellevex.taskdport="$port" \
    -cp "$root/stubs/target/classes:$(< "$cpfile")" mellevex.taskd.Taskd \
    >> "$run/var/log/taskd.out" 2>&1 < /dev/null &
  echo $! > "$pidfile"
  echo "taskd started: pid $!, socket 127.0.0.1:$port"
  ;;
stop)
  if ! running; then /usr/bin/rm -f "$pidfile"; echo "taskd is not running"; exit 0; fi
  ask stop >/dev/null 2>&1
  n=0
  while running && [ $n -lt 40 ]; do /usr/bin/sleep 0.5; n=$((n+1)); done
  if running; then echo "taskd doesn't stop" >&2; exit 1; fi
  /usr/bin/rm -f "$pidfile"
  echo "taskd stopped"
  ;;
status)
  if ! running; then echo "STOPPED"; exit 1; fi
  if [ "$(ask ping 2>/dev/null)" = "OK" ]; then echo "OK"; else echo "NOT RESPONDING"; exit 1; fi
  ;;
*)
  echo "usage: ctrl start|stop|status" >&2; exit 2
  ;;
esac
