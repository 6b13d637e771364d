/*
 * Holds the permission name string for broadcasting MIP errors.
 */
package com.motorola.sprint.entitlement;

public final class Manifest {
    public final static class permission {
        public static final String BROADCAST_MIP_ERROR = "com.motorola.permission.BROADCAST_MIP_ERROR";
    }
}
