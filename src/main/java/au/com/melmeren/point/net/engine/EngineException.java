/*
 * Checked exception whose message is the given error text.
 */
package au.com.melmeren.point.net.engine;

class EngineException extends Exception {
    EngineException(String error) {
        super(error);
    }
}
