#!/bin/sh
# Lays out a run folder (the HOME of setenv.rec): its directories, the default config files of the
# components (copied from setup/run/), and the stand-in tools of stubs/tools/, each linked where its
# line "# run folder: <path>" says. Usage: make-run.sh RUNFOLDER [DATABASE]  (it may exist already)
# With DATABASE it writes RUNFOLDER/etc/db.cnf, the client settings of the database (those of setenv.rec) for
# the stand-in tools that change rows (mysql --defaults-extra-file=...).
set -e
here=$(cd "$(dirname "$0")" && pwd)
tools=$(cd "$here/../../stubs/tools" && pwd)
mkdir -p "$1"
run=$(cd "$1" && pwd)

for d in etc archive data/attachments/generic data/images \
         var/conf/scheduler var/run var/tmp/login var/log var/cd var/iface var/hl7 var/dicom/devices \
         var/archive var/taskd/queue \
         component/cases/cfg component/iface component/dotcom component/tools component/sr \
         component/dcviewer component/scheduler component/archive component/taskd; do
  mkdir -p "$run/$d"
done
cp -R "$here/run/." "$run/"

for tool in "$tools"/*; do
  sed -n 's/^# run folder: *//p' "$tool" | while read -r path; do
    mkdir -p "$(dirname "$run/$path")"
    ln -sf "$tool" "$run/$path"
  done
done

if [ -n "$2" ]; then
  { echo "[client]"
    sed -n 's/^DB_\(HOST\|PORT\|USER\|PASSWORD\)="\(.*\)"$/\L\1\E=\2/p' "$here/../src/main/resources/mellevex/setenv.rec"
    echo "database=$2"
  } > "$run/etc/db.cnf"
fi
