/*
 * Holds permission names as constants: two platform SIP permissions and one messaging permission
 * scoped to this package.
 */
package com.tortenex.sip.custom.nowresort;

public final class Manifest {
    public static final class permission {
        public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        public static final String USE_SIP="android.permission.USE_SIP";
        public static final String C2D_MESSAGE="com.tortenex.sip.custom.nowresort.permission.C2D_MESSAGE";
    }
}
