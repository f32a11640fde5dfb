/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package hk.com.cyrolia.bf;

public final class Manifest {
    public static final class permission {
        public final static java.lang.String C2D_MESSAGE="hk.com.cyrolia.bf.permission.C2D_MESSAGE";
    }
}
