package com.garrovik.garrovik.viewmodels;

import androidx.lifecycle.MutableLiveData;

/**
 * MutableLiveData that also remembers the value before the latest setValue, and whether setValue
 * has been called at all.
 */
public class TrackableMutableLiveData<T> extends MutableLiveData<T> {
    private T lastValue;
    private boolean setValueMethodNotCalledYet = true;

    public TrackableMutableLiveData(T value) {
        super(value);
        lastValue = value;
    }

    @Override
    public void setValue(T value) {
        lastValue = getValue();
        setValueMethodNotCalledYet = false;
        super.setValue(value);
    }

    public T getLastValue() {
        return lastValue;
    }

    public boolean isSetValueMethodNotCalledYet() {
        return setValueMethodNotCalledYet;
    }
}
