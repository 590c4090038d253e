/*
 * Declares a permission name as a string constant for lookup by code.
 */
package android.support.v7.mediarouter;

public final class Manifest {
    public static final class permission {
        public static final String ANALYTICS_PERMISSION = "com.dratano.gallerynext.ANALYTICS_PERMISSION";
    }
}
