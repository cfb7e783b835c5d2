#!/bin/sh
# Stand-in for the viewer component's merge tool, which reads the attributes of studies merged into another
# (mellevex.dcprocessing.Merge) from their report objects:
# run folder: component/dcviewer/merge
# Usage: merge [-h HARDTAGS] [-s SOFTTAGS] [-m LOG] REPORTOBJECT...
#   HARDTAGS and SOFTTAGS list tags, "(gggg,eeee)" a line. Of each tag it prints the value of the first source
#   that has one as a rec line (" and \ escaped): h(gggg,eeee)="value" for a hard tag, s(gggg,eeee)="value"
#   for a soft one. A source's attributes are read with dcmtk's dcmdump from its report object when that is
#   a DICOM object, else (mellevex.util.Report keeps a report as text) from the first DICOM object beside it
#   (an order's ORD.<uid>, an image). -m writes to LOG which value came from where.
#   Exit 1, nothing printed, when a report object or a source's DICOM object is missing.
hard= soft= log=/dev/null
while getopts h:s:m: o; do
  case $o in
    h) hard=$OPTARG ;;
    s) soft=$OPTARG ;;
    m) log=$OPTARG ;;
    *) echo "usage: merge [-h HARDTAGS] [-s SOFTTAGS] [-m LOG] REPORTOBJECT..." >&2; exit 2 ;;
  esac
done
shift $((OPTIND-1))
dumps=
for r in "$@"; do
  [ -f "$r" ] || { echo "merge: no report object $r" >&2; exit 1; }
  src=
  for f in "$r" "${r%/*}"/*; do
    [ -f "$f" ] && /usr/bin/dcmftest "$f" | /bin/grep -q '^yes' && { src=$f; break; }
  done
  [ -n "$src" ] || { echo "merge: no DICOM object of $r" >&2; exit 1; }
  dumps="$dumps $src"
done
out=
echo "merge $(/bin/date '+%Y-%m-%d %H:%M:%S') of$dumps" > "$log"
for kind in h s; do
  [ $kind = h ] && list=$hard || list=$soft
  [ -n "$list" ] && [ -f "$list" ] || continue
  while IFS= read -r tag; do
    t=$(echo "$tag" | /usr/bin/tr -d '() \r' | /usr/bin/tr A-F a-f)
    [ -n "$t" ] || continue
    for src in $dumps; do
      v=$(/usr/bin/dcmdump -q "$src" | /bin/sed -n "s/^($t) [A-Z][A-Z] \[\(.*\)\] *#.*/\1/p" | /usr/bin/head -1)
      [ -n "$v" ] || continue
      out="$out$kind$tag=\"$(printf '%s' "$v" | /bin/sed 's/[\\"]/\\&/g')\"
"
      echo "$kind$tag=$v from $src" >> "$log"
      break
    done
  done < "$list"
done
printf '%s' "$out"
