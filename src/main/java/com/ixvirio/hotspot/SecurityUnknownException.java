package com.ixvirio.hotspot;

/**
 * Thrown when the security type of a network cannot be determined.
 */
class SecurityUnknownException extends Exception {
    /**
     * A fixed UID keeps the serialized form compatible across builds.
     */
    static final long serialVersionUID = 1L;
}
