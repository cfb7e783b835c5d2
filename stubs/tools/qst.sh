#!/bin/sh
# Stand-in for the tools component's $TOOLS_HOME/qst.sh: the task queue summary, counted from the task daemon's
# queue folders of the run folder ($HOME/var/taskd/queue and its .scheduled .retry .failed .suspended).
# run folder: component/tools/qst.sh
# Usage: qst.sh -- prints one line: "Not Scheduled: n, Scheduled: n, Retry: n, Failed: n, Suspended: n"
q="$HOME/var/taskd/queue"
count() {
  n=0
  for f in "$1"/*; do
    [ -f "$f" ] && n=$((n+1))
  done
  echo $n
}
echo "Not Scheduled: $(count "$q"), Scheduled: $(count "$q/.scheduled"), Retry: $(count "$q/.retry"),\
 Failed: $(count "$q/.failed"), Suspended: $(count "$q/.suspended")"
