#!/bin/sh
# Stand-in for the structured-report component's $HOME/component/sr/parserep.sh: prints the report of a
# study as mellevex.util.Report.putrep stored it, the file PbR.<study> of $HOME/data/images/<study>/.
# run folder: component/sr/parserep.sh
# Usage: parserep.sh -S STUDY [-o FILE] [-e|-w]
#   key=value lines (the values URL-encoded): the report's keys, numofinterpretations and int<N>_<key>,
#   numofexternals and ext<N>_<key>; -e with the dictations (int<N>_sound, base64), -w (web) without.
#   -o writes them to FILE instead of standard output. A report of another version than 1 gives
#   "INVALID VERSION <version>"; a study without a report gives numofinterpretations=0; an unknown
#   study (no directory) nothing, exit 1.
case "$0" in */component/sr/parserep.sh) HOME="${0%/component/sr/parserep.sh}" ;; esac
study= out=/dev/stdout sound=no
while [ $# -gt 0 ]; do
  case "$1" in
    -S) study=$2; shift ;;
    -o) out=$2; shift ;;
    -e) sound=yes ;;
    -w) sound=no ;;
    *) echo "usage: parserep.sh -S STUDY [-o FILE] [-e|-w]" >&2; exit 2 ;;
  esac
  shift
done
dir="$HOME/data/images/$study"
[ -n "$study" ] && [ -d "$dir" ] || { echo "parserep.sh: no study $study" >&2; exit 1; }
report="$dir/PbR.$study"
if [ ! -f "$report" ]; then
  echo "numofinterpretations=0" > "$out"
elif ! /bin/grep -qx 'version=1' "$report"; then
  echo "INVALID VERSION $(/bin/sed -n 's/^version=//p' "$report")" > "$out"
elif [ $sound = yes ]; then
  /bin/cat "$report" > "$out"
else
  /bin/grep -v '^int[0-9]*_sound=' "$report" > "$out"
fi
