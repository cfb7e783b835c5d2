#!/bin/sh
# Starts, stops or checks the task daemon mellevex.taskd.Taskd of this checkout with the settings
# (001_mellevex/src/main/resources/mellevex/setenv.rec), the run folder run/ (laid out by
# 001_mellevex/setup/make-run.sh) and the database mellevex_<checkout folder name> (or $MELLEVEX_DB),
# through the stand-in control script run/component/taskd/ctrl (stubs/tools/taskd-ctrl.sh).
# It builds the classes first when the sources are newer. The daemon's class path has the stubs module's
# classes too: the stand-in of the archive component's task script archive.Put (stubs/src/main/java/archive).
# Usage: stubs/taskd.sh start|stop|status   (ports: $MELLEVEX_RMIPORT, $MELLEVEX_TASKDPORT, see the ctrl)
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
cpfile="$root/stubs/target/taskd.classpath"
if [ "$1" = start ] || [ ! -x "$root/run/component/taskd/ctrl" ]; then
  if [ ! -f "$cpfile" ] || [ -n "$(find "$root" \( -name target -o -name run -o -name .git \) -prune -o \( -name '*.java' -o -name pom.xml -o -name '*.rec' \) -newer "$cpfile" -print | head -1)" ]; then
    (cd "$root" && mvn -q -B -Dstyle.color=never -pl stubs -am compile dependency:build-classpath \
      -Dmdep.outputFile="$cpfile") >&2
  fi
  sh "$root/001_mellevex/setup/make-run.sh" "$root/run"
fi
exec "$root/run/component/taskd/ctrl" "$1"
