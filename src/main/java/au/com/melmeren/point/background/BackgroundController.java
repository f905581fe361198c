package au.com.melmeren.point.background;

import kotlin.coroutines.Continuation;

public interface BackgroundController {

    void start();
    void stop();
    void setMode(DownloadReason mode);
    /**
     * This is a Kotlin suspend function seen from Java: it returns either the result or a
     * suspension marker.
     */
    Object validateToken(String token, Continuation continuation);

}
