package com.gardatro.phonedisk.host;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the Android host's ActivityManager.getRunningServices: an ArrayList, as a device's
 * binder call returns (Robolectric's is a CopyOnWriteArrayList, which PdService's cast refuses).
 */
@Implements(ActivityManager.class)
public class ShadowRunningServices extends ShadowActivityManager {
    @Implementation
    @Override
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        return new ArrayList<>(super.getRunningServices(maxNum));
    }
}
