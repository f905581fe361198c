/*
 * Declares starting, stopping, reason-tagged download requests, and handling downloaded rules JSON
 * with a Kotlin Continuation.
 */
package au.com.melmeren.point.background;

import kotlin.coroutines.Continuation;

public interface BackgroundController {

    void start();
    void stop();
    void requestDownload(DownloadReason reason);
    Object onRulesDownloaded(String rulesJson, Continuation continuation);

}
