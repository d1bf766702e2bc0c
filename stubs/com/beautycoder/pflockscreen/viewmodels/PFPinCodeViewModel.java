// Stand-in for PFLockScreen's PIN code view model (library not served by the registry).
package com.beautycoder.pflockscreen.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.beautycoder.pflockscreen.security.PFResult;
import com.beautycoder.pflockscreen.security.PFSecurityManager;

public class PFPinCodeViewModel extends ViewModel {

    /** Whether a PIN key exists, i.e. a PIN was created and not deleted since. */
    public LiveData<PFResult<Boolean>> isPinCodeEncryptionKeyExist() {
        return new MutableLiveData<>(PFSecurityManager.getInstance().getPinCodeHelper().isPinCodeEncryptionKeyExist());
    }
}
