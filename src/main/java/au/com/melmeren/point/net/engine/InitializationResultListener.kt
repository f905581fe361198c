package au.com.melmeren.point.net.engine

/**
 * Interface for receiving the result of SDK initialization.
 */
interface InitializationResultListener {

    /**
     * Called when initialization finishes.
     *
     * @param error null on success, otherwise the reason initialization failed.
     */
    fun onInitializationFinished(error: BDError?)
}
