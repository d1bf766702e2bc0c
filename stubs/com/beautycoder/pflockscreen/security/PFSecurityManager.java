// Stand-in for PFLockScreen's security manager (library not served by the registry).
package com.beautycoder.pflockscreen.security;

public class PFSecurityManager {
    private static final PFSecurityManager INSTANCE = new PFSecurityManager();
    private final PFPinCodeHelper pinCodeHelper = new PFPinCodeHelper();

    public static PFSecurityManager getInstance() { return INSTANCE; }

    public PFPinCodeHelper getPinCodeHelper() { return pinCodeHelper; }
}
