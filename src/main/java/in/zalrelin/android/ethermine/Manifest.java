package in.zalrelin.android.ethermine;

/**
 * Constants for {@code AndroidManifest.xml} keys
 */
public final class Manifest {
    /**
     * Permission names declared by the app.
     */
    public static final class permission {
        /**
         * Must match the manifest declaration exactly; permission names are compared as plain
         * strings.
         */
        public static final String C2D_MESSAGE = "in.zalrelin.android.ethermine.permission.C2D_MESSAGE";
    }
}
