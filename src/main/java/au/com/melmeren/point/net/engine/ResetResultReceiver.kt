package au.com.melmeren.point.net.engine

/**
 * Interface for receiving a notification that App Reset has finished
 */
interface ResetResultReceiver {

    /**
     * This callback will be called when App Reset finishes.
     *
     * @param error result status of `App Reset` operation.
     */
    fun onResetFinished(error: BDError?)
}
