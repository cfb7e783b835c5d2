#!/bin/sh
# Stand-in for the dotcom component's $HOME/component/dotcom/proliferate.sh: copies a file of this server
# to the other servers of its network.
# run folder: component/dotcom/proliferate.sh
# Usage: proliferate.sh -f FILE (a file of the run folder). The network is that of mellevex.dotcom.DotcomConfig:
# the rec files $HOME/var/conf/dotcom.cfg over $HOME/component/dotcom/cfg/dotcom.cfg, SERVERS the servers,
# RUN_<id> a server's run folder (none on a single server); FILE is copied to the same place in each other
# one's run folder. Each copy is logged in $HOME/var/log/dotcom.log.
[ "$1" = -f ] && [ -f "$2" ] || { echo "usage: proliferate.sh -f FILE" >&2; exit 2; }
rel="${2#$HOME/}"
for cfg in "$HOME/component/dotcom/cfg/dotcom.cfg" "$HOME/var/conf/dotcom.cfg"; do [ -f "$cfg" ] && . "$cfg"; done
for id in $SERVERS; do
  eval dir=\$RUN_$id
  [ "$id" != "$DEVICE_ID" ] && [ -n "$dir" ] || continue
  if /bin/cp "$2" "$dir/$rel"; then
    echo "proliferate.sh: $rel copied to $id" >> "$HOME/var/log/dotcom.log"
  else
    echo "proliferate.sh: $rel not copied to $id" >> "$HOME/var/log/dotcom.log"; exit 1
  fi
done
