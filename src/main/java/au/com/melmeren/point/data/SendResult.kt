package au.com.melmeren.point.data

//Outcome of posting a notification
internal sealed class SendResult {
    object Success : SendResult()
    /**
     * Covers any thrown exception, not only connection failures.
     */
    object NetworkError : SendResult()
    data class Error(val code: String) : SendResult()
}
