/*
 * Holds a fixed one-character string, returned by a static getter.
 */
package au.com.melmeren.point.net.engine;

public abstract class ConstantHolder {

    private static final String name = "q";

    public static final String getName() {
        return ConstantHolder.name  ;
    }

}
