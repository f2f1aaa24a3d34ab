/*
 * Declares the two custom permission name strings as constants, grouped under a nested permission
 * class.
 */
package com.mellera.z4mobile;

public final class Manifest {
    public static final class permission {
        public static final String CALL_PHONE = "com.hanekedesign.libzfive.CALL_PHONE";

        public static final String USES_Z5_SERVICES = "com.hanekedesign.libzfive.USES_Z5_SERVICES";
    }
}
