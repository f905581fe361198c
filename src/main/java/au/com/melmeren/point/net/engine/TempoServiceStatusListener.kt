package au.com.melmeren.point.net.engine

/**
 * Receives the BDTempoError raised when TempoService start lacks a setting.
 */
interface TempoServiceStatusListener {
	/**
	 * Called with the result of a request to start Tempo: null on success.
	 */
	fun onTempoResult(error: BDError?)
}
