package au.com.melmeren.point.background;

/**
 * Says why a download is triggered; session ids are also created from it.
 */
public enum DownloadReason {
    START,
    RDI,
    PAGING
}
