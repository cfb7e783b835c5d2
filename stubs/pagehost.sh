#!/bin/sh
# Stand-in for the web pages: runs a page job through stubs.pagehost.PageHost (see there) against this
# checkout's run folder (run/, laid out by 001_mellevex/setup/make-run.sh) and database
# (mellevex_<checkout folder name>, or $MELLEVEX_DB; see 001_mellevex/setup/setup-db.sh); the task daemon's
# RMI registry on port $MELLEVEX_RMIPORT (1099), as for stubs/taskd.sh.
# Usage: stubs/pagehost.sh [-p name=value]... [-m name=value|name=@file]... [-H header=value]... [-s var=value]...
#                          [-u user] [-r rights] [-g group] [-i ip] TARGET METHOD [ARG]... [+ METHOD [ARG]...]...
# (-m: a part of a multipart/form-data body, @: a file part)
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
cpfile="$root/stubs/target/pagehost.classpath"
if [ ! -f "$cpfile" ] || [ -n "$(find "$root" \( -name target -o -name run -o -name .git \) -prune -o \( -name '*.java' -o -name pom.xml -o -name '*.rec' \) -newer "$cpfile" -print | head -1)" ]; then
  (cd "$root" && mvn -q -B -Dstyle.color=never -pl stubs -am compile dependency:build-classpath -Dmdep.outputFile="$cpfile") >&2
fi
db="${MELLEVEX_DB:-mellevex_$(basename "$root" | tr -cd 'A-Za-z0-9_')}"
sh "$root/001_mellevex/setup/make-run.sh" "$root/run" "$db"
# HOME: the run folder, as for the server (tools run with the inherited environment find it there; so does
# ImageMagick its policy, .config/ImageMagick/policy.xml)
HOME="$root/run" exec java -Dmellevex.run="$root/run" -Dmellevex.rmiport="${MELLEVEX_RMIPORT:-1099}" \
  -Dmellevex.db="$db" \
  -cp "$root/stubs/target/classes:$(cat "$cpfile")" stubs.pagehost.PageHost "$@"
