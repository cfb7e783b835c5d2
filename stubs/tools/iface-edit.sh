#!/bin/sh
# Stand-in for the interface component's edit tools, which write the changes of the edit pages and of the
# merge (mellevex.dcprocessing.EditStudy, Merge) into a study's DICOM objects, with dcmtk's dcmodify:
# run folder: component/iface/processedit.sh
# run folder: component/iface/seriesedit.sh
# run folder: component/iface/processorder.sh
# processedit.sh [-c CFG] [-f MODFILE] -u USER -s STUDY [-n] [-r] [-m MERGELOG] [-H|-S]
#   writes the modification file (lines "FIELD (gggg,eeee)=value", mellevex.dcprocessing.ModFile) into each
#   DICOM object of $HOME/data/images/STUDY: a field hard, or soft (its old values kept in a new item of the
#   Original Attributes Sequence (0400,0561)) as CFG says (lines "FIELD S|H"; none: hard); -S all soft, -H all
#   hard. -r removes the study's cached images ($HOME/data/cache/STUDY), -n tells no other server (there is
#   none), -m appends the merge log to the study's .info/merge.log. The rows the edit page changed itself.
# processedit.sh -f MODFILE -u USER -o
#   makes an order: a new study (its UID the file's (0020,000d), else a new one) with the order object
#   ORD.<uid> (a worklist item of the file's attributes and the status (f215,1002) 0) and an empty report
#   object PbR.<uid> (as mellevex.util.Report keeps it), and their rows: Dcstudy with the next ORDERNUM and the
#   columns of the file's fields (Dcfields), Dcobject the report object's.
# seriesedit.sh [-f MODFILE] -u USER -s STUDY -e SERIES [-n] [-r]
#   writes the modification file (hard) into the objects of the study whose (0020,000e) is SERIES.
# processorder.sh -f TAGFILE -u USER
#   applies an order message, lines of options -t "(gggg,eeee)" [-s "(sequence)"] -r VR [-v "value"]: each
#   item of the sequence (f215,1044) names an order by its (0020,000d) and gives its new attributes (e.g.
#   (f215,1002) -5: cancelled), written into the order's DICOM objects and the columns of its Dcstudy row.
# Each removes the files given (-c -f -m) and writes what it did to $HOME/var/log/iface.log (its callers don't
# wait for it); exit 1 for an unknown study. The database: $HOME/etc/db.cnf (see setup/make-run.sh); the tags
# of the product: $HOME/component/iface/cfg/private.dic.
tool=${0##*/}
case "$0" in */component/iface/*) HOME="${0%/component/iface/*}" ;; esac
/bin/mkdir -p "$HOME/var/log"
exec >>"$HOME/var/log/iface.log" 2>&1
DCMDICTPATH=$(echo /usr/share/libdcmtk*/dicom.dic):$HOME/component/iface/cfg/private.dic
export DCMDICTPATH
# PBREPORT_SOPCLASS of setenv.rec
PBR_CLASS=2.25.307415628519208406358106218736917186851

log() { echo "$(/bin/date '+%Y-%m-%d %H:%M:%S') $tool: $*"; }
sql() { /usr/bin/mysql --defaults-extra-file="$HOME/etc/db.cnf" -N -B -e "$1"; }
q() { printf '%s' "$1" | /bin/sed "s/\\\\/\\\\\\\\/g; s/'/\\\\'/g"; }
isdicom() { /usr/bin/dcmftest "$1" 2>/dev/null | /bin/grep -q '^yes'; }
# the value of a top-level attribute of a DICOM file
value() { /usr/bin/dcmdump -q "$1" 2>/dev/null | /bin/sed -n "s/^($2) [A-Z][A-Z] \[\(.*\)\] *#.*/\1/p" | /usr/bin/head -1; }
# the Dcstudy column of a field
column() { sql "select DBNAME from Dcfields where ID='$(q "$1")' and TABLES like '%Dcstudy%'"; }

cfg= mod= user= study= series= mlog= mode= order= cache=
while [ $# -gt 0 ]; do
  case "$1" in
    -c) cfg=$2; shift ;;
    -f) mod=$2; shift ;;
    -u) user=$2; shift ;;
    -s) study=$2; shift ;;
    -e) series=$2; shift ;;
    -m) mlog=$2; shift ;;
    -H) mode=H ;;
    -S) mode=S ;;
    -o) order=yes ;;
    -n) ;;
    -r) cache=yes ;;
    *) log "unknown option $1"; exit 2 ;;
  esac
  shift
done
finish() { /bin/rm -f "$cfg" "$mod" "$mlog"; exit "$1"; }

if [ "$tool" = processorder.sh ]; then
  # apply the attributes of one order of the message
  apply() {
    [ -n "$uid" ] || return 0
    dir="$HOME/data/images/$uid"
    if [ ! -d "$dir" ] && [ -z "$(sql "select STYIUID from Dcstudy where STYIUID='$(q "$uid")'")" ]; then
      log "no order $uid"; status=1; return 0
    fi
    for f in "$dir"/*; do
      [ -f "$f" ] && isdicom "$f" && eval "/usr/bin/dcmodify -nb -nrc $dicom \"\$f\""
    done
    [ -n "$upd" ] && sql "update Dcstudy set ${upd#,} where STYIUID='$(q "$uid")'"
    log "order $uid by $user:$changes"
  }
  status=0 uid= dicom= upd= changes=
  while IFS= read -r line; do
    eval "set -- $line"
    t= s= v=
    while [ $# -gt 1 ]; do
      case "$1" in -t) t=$2 ;; -s) s=$2 ;; -v) v=$2 ;; esac
      shift 2
    done
    [ -n "$s" ] || continue
    if [ "$t" = "(0020,000d)" ]; then
      apply
      uid=$v dicom= upd= changes=
    else
      tag=$(echo "$t" | /usr/bin/tr -d '()' | /usr/bin/tr A-F a-f)
      dicom="$dicom -i '($tag)=$(echo "$v" | /bin/sed "s/'/'\\\\''/g")'"
      col=$(sql "select DBNAME from Dcfields where TAG='$tag' and TABLES like '%Dcstudy%'" | /usr/bin/head -1)
      [ -n "$col" ] && upd="$upd,$col='$(q "$v")'"
      changes="$changes ($tag)=$v"
    fi
  done < "$mod"
  apply
  finish $status
fi

[ -n "$mod" ] && [ -f "$mod" ] || mod=
if [ -n "$order" ]; then
  [ -n "$mod" ] || { log "no modification file"; finish 1; }
  tmp="$HOME/var/tmp/order.$$"
  printf '(0008,0016) UI [1.2.840.10008.5.1.4.31]\n(0008,0018) UI [1.2]\n(f215,1002) IS [0]\n' > "$tmp.dump"
  /usr/bin/dump2dcm -q "$tmp.dump" "$tmp"
  set -- -gin
  /bin/grep -q ' (0020,000d)=' "$mod" || set -- "$@" -gst
  upd=
  while IFS= read -r line; do
    field=${line%% *} rest=${line#* }
    val=${rest#*)=}
    set -- "$@" -i "${rest%%)=*})=$val"
    col=$(column "$field")
    [ -n "$col" ] && [ "$col" != STYIUID ] && upd="$upd,$col='$(q "$val")'"
    case "$field" in SYDT|SCHD) upd="$upd,SORTDATE='$(q "$val")'" ;; esac
  done < "$mod"
  /usr/bin/dcmodify -nb -nrc "$@" "$tmp"
  uid=$(value "$tmp" 0020,000d)
  dir="$HOME/data/images/$uid"
  /bin/mkdir -p "$dir/.info"
  /bin/mv "$tmp" "$dir/ORD.$uid"
  /bin/rm -f "$tmp.dump"
  printf 'results_sopiuid=%s.1\nstudy=%s\nversion=1\nnumofinterpretations=0\nnumofexternals=0\n' "$uid" "$uid" > "$dir/PbR.$uid"
  num=$(sql "select coalesce(max(cast(ORDERNUM as unsigned)),0)+1 from Dcstudy")
  sql "insert into Dcstudy (STYIUID,ORDERNUM,NUMOFIMG,STUDYSTATUS) values ('$(q "$uid")','$num',0,'0');
       update Dcstudy set STYIUID=STYIUID$upd where STYIUID='$(q "$uid")';
       insert into Dcobject (SOPIUID,STYIUID,SOPCLUID,FNAME) values ('$(q "$uid").1','$(q "$uid")','$PBR_CLASS','PbR.$(q "$uid")')" \
    || { log "order $uid: no rows"; finish 1; }
  log "order $uid ($num) by $user"
  finish 0
fi

dir="$HOME/data/images/$study"
[ -n "$study" ] && [ -d "$dir" ] || { log "no study $study"; finish 1; }
now=$(/bin/date +%Y%m%d%H%M%S)
n=0 fields=
for f in "$dir"/*; do
  [ -f "$f" ] && isdicom "$f" || continue
  [ -z "$series" ] || [ "$(value "$f" 0020,000e)" = "$series" ] || continue
  item=$(/usr/bin/dcmdump -q "$f" | /bin/sed -n 's/^(0400,0561) SQ .*#=\([0-9]*\)).*/\1/p')
  item=${item:-0} kept= fields=
  set --
  if [ -n "$mod" ]; then
    while IFS= read -r line; do
      field=${line%% *} rest=${line#* }
      tag=${rest%%)=*} val=${rest#*)=}
      how=${mode:-H}
      [ -n "$mode" ] || [ -z "$cfg" ] || [ -n "$series" ] || how=$(/bin/sed -n "s/^$field \([SH]\)\$/\1/p" "$cfg" | /usr/bin/tail -1)
      [ -n "$series" ] && how=H
      if [ "$how" = S ]; then
        set -- "$@" -i "(0400,0561)[$item].(0400,0550)[0].$tag)=$(value "$f" "${tag#(}")"
        kept=yes
      fi
      set -- "$@" -i "$tag)=$val"
      fields="$fields $field ${how:-H}"
    done < "$mod"
  fi
  [ -n "$kept" ] && set -- "$@" -i "(0400,0561)[$item].(0400,0562)=$now" -i "(0400,0561)[$item].(0400,0563)=mellevex $user" \
                                -i "(0400,0561)[$item].(0400,0565)=CORRECT"
  [ $# -gt 0 ] && /usr/bin/dcmodify -nb -nrc "$@" "$f" && n=$((n+1))
done
[ -n "$cache" ] && /bin/rm -rf "$HOME/data/cache/$study"
if [ -n "$mlog" ] && [ -f "$mlog" ]; then
  /bin/mkdir -p "$dir/.info"
  /bin/cat "$mlog" >> "$dir/.info/merge.log"
fi
log "$study${series:+ series $series} edited by $user: $n objects;$fields"
finish 0
