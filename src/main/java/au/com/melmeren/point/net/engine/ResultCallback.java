/*
 * Callback interface that hands back a PrecisionLevel through onResult.
 */
package au.com.melmeren.point.net.engine;

interface ResultCallback {
    void onResult(PrecisionLevel precisionLevel);
}
