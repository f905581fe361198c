package au.com.melmeren.point.background;

import java.util.UUID;

public interface SessionIdGenerator {

    /**
     * Builds a session UUID from the download reason and a timestamp.
     */
    UUID createSessionId(DownloadReason reason, long timestamp);
    void reset();

}
