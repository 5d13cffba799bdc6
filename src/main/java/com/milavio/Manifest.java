/*
 * Holds the full name of the app's custom permission as a constant.
 */
package com.milavio;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String C2D_MESSAGE = "com.milavio.backup.permission.C2D_MESSAGE";
    }
}
