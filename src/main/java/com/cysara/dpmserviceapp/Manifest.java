/*
 * Exposes one permission name as a string constant in a nested class.
 */
package com.cysara.dpmserviceapp;

public final class Manifest {
    public static final class permission {
        public static final String READPROC="com.qualcomm.permission.READPROC";
    }
}
