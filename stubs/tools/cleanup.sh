#!/bin/sh
# Stand-in for the CD component's $HOME/component/cd/cleanup.sh (removes a media-export image).
# run folder: component/cd/cleanup.sh
# Usage: cleanup.sh CDID -- removes the image $HOME/var/cd/image<CDID>.iso and says so in $HOME/var/log/cd.log.
[ -n "$1" ] || exit 1
/bin/rm -f "$HOME/var/cd/image$1.iso"
echo "cleanup.sh: removed image$1.iso" >> "$HOME/var/log/cd.log"
