/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.mimemex.videotomp3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mimemex.videotomp3.permission.C2D_MESSAGE";
    }
}
