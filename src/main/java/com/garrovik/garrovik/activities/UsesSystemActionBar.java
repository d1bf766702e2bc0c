package com.garrovik.garrovik.activities;

//This tag interface marks activities that should use system action bars.
public interface UsesSystemActionBar {
}
