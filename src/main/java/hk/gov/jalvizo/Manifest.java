/*
 * Holds the app's custom permission names as string constants, grouped in the nested permission
 * class.
 */
package hk.gov.jalvizo;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="hk.gov.jalvizo.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="hk.gov.jalvizo.permission.MAPS_RECEIVE";
    }
}
