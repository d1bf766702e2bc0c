// Stand-in for PFLockScreen's result callback (library not served by the registry).
package com.beautycoder.pflockscreen.security;

public interface PFCallback<T> {
    void onResult(PFResult<T> result);
}
