/*
 * Holds this app's C2D_MESSAGE permission name as a constant.
 */
package sysatec.nfapplication;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="sysatec.nfapplication.permission.C2D_MESSAGE";
    }
}
