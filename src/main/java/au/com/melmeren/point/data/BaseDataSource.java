package au.com.melmeren.point.data;

/**
 * Abstract Data source class.
 */
public abstract class BaseDataSource {
}
