/*
 * Holds one permission name string built from the app package.
 */
package com.privinia.lasercat;

public final class Manifest {
    public final static class permission{

        public final static String C2D_MESSAGE = "com.privinia.lasercat" + "." + "permission.C2D_MESSAGE";

    }

}
