// Stand-in for Play services FusedLocationProviderClient (no Play services here): it has no location source.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    /** Without a fused location service no fix can be had: the task succeeds with no location (null). */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        return Tasks.forResult(null);
    }
}
