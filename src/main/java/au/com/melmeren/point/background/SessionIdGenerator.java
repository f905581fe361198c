package au.com.melmeren.point.background;

import java.util.UUID;

public interface SessionIdGenerator {

    /**
     * Schedules a rule download for the reason after the delay and returns the request id.
     */
    UUID scheduleDownload(DownloadReason reason, long delaySeconds);
    void reset();

}
