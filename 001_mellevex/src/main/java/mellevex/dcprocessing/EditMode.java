package mellevex.dcprocessing;

/**
 * How an edit changes the study's DICOM objects ($IFACE_HOME/processedit.sh): DEFAULT each field as its
 * modification flag or the merge says (soft or hard), SOFT every field soft (the objects keep the value
 * they had among their original attributes), HARD every field hard (the old value is gone).
 */
public enum EditMode
{
  DEFAULT, SOFT, HARD
}
