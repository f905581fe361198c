/*
 * Callback interface that receives a BDError through its single onError method.
 */
package au.com.melmeren.point.net.engine;

public interface ErrorListener {
    void onError(BDError error);
}
