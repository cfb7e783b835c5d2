#!/bin/sh
# Stand-in for the licence source, $HOME/component/license/check.sh, asked by mellevex.http.tabs.TabBean.
# run folder: component/license/check.sh
# Usage: check.sh LICENCE (a licence bit, or "scheduler"). A licence is granted by exit code 0;
# this stand-in refuses every licence.
msg="licence $1 refused: no licence on this installation"
echo "$msg" >> "$HOME/var/log/license.log"
echo "$msg" >&2
exit 1
