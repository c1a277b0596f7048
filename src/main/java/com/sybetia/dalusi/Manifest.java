/*
 * Holds the custom push-message permission name as a compile-time string constant nested under
 * Manifest.permission.
 */
package com.sybetia.dalusi;

public final class Manifest {
    public final static class permission {
        public static final String JPUSH_MESSAGE = "com.sybetia.dalusi.permission.JPUSH_MESSAGE";
    }
}
