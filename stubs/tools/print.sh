#!/bin/sh
# Stand-in for the scheduler's print scripts, which hand a job to lp: printGS.sh (image files, through
# Ghostscript), printPdf.sh (a PDF file) and printPage.sh (a web page, by its URL).
# run folder: component/scheduler/printGS.sh
# run folder: component/scheduler/printPdf.sh
# run folder: component/scheduler/printPage.sh
# Usage: printGS.sh "FILE[ FILE]..." [LP OPTION]... | printPdf.sh FILE [LP OPTION]... | printPage.sh URL [LP OPTION]...
# Each job becomes a folder $HOME/var/spool/print/<n>/ (HOME: the run folder) holding "job" (the script, the
# destination given by -d or "default", the options, what is printed) and a copy of each file printed (for a
# page: the temp entry file of $HOME/var/tmp its URL names by cTmpEntryName). Like lp it says
# "request id is DEST-<n>" on stdout; a file it can't read is an error on stderr (exit 1, no job).
tool=${0##*/}
what=$1
shift
opts="$*"
dest=default
prev=
for o in "$@"; do
  [ "$prev" = "-d" ] && dest=$o
  prev=$o
done

set -f
case $tool in
  printGS.sh) set -- $what ;;
  printPage.sh)
    entry=${what#*cTmpEntryName=}
    if [ "$entry" = "$what" ]; then set --; else set -- "$HOME/var/tmp/${entry%%&*}"; fi ;;
  *) set -- "$what" ;;
esac
for f in "$@"; do
  if [ ! -f "$f" ] || [ ! -r "$f" ]; then
    echo "$tool: can't read $f" >&2
    exit 1
  fi
done

spool="$HOME/var/spool/print"
/bin/mkdir -p "$spool" || exit 1
n=1
while ! /bin/mkdir "$spool/$n" 2>/dev/null; do n=$((n+1)); done
printf 'tool=%s\ndest=%s\noptions=%s\nprint=%s\n' "$tool" "$dest" "$opts" "$what" > "$spool/$n/job"
for f in "$@"; do
  /bin/cp "$f" "$spool/$n/" || exit 1
done
echo "request id is $dest-$n ($# file(s))"
