#!/bin/sh
# Stand-in for the tools component's $HOME/component/tools/applyupdates.sh: the updates of a cloned server.
# run folder: component/tools/applyupdates.sh
# Usage: applyupdates.sh -q -- names the updates waiting to be applied: the files of $HOME/var/updates
# ("Updates to apply: a b"); nothing when there are none. The run folder is the one the tool lies in.
case "$0" in */component/tools/applyupdates.sh) HOME="${0%/component/tools/applyupdates.sh}" ;; esac
[ "$1" = -q ] || { echo "usage: applyupdates.sh -q" >&2; exit 2; }
set -- "$HOME"/var/updates/*
[ -f "$1" ] || exit 0
names=""
for f; do names="$names ${f##*/}"; done
echo "Updates to apply:$names"
