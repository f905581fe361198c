package au.com.melmeren.point.background;

/**
 * Says why a download is triggered.
 */
public enum DownloadReason {
    START,
    RDI,
    PAGING
}
