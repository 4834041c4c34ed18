/*
 * Replaces ActivityManager.getProcessMemoryInfo in tests, so each pid reports the private dirty
 * size stored for it in privateDirtyKb.
 */
package com.lanlera.supersaver;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's ActivityManager answers no per-process memory; this shadow gives each pid the
 * private dirty memory (kB) a test sets, as the device would.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
    /**
     * Keys are pids and values are kB. The map is static, so entries persist between tests in one
     * JVM.
     */
    public static final Map<Integer, Integer> privateDirtyKb = new HashMap<>();

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            result[i] = new Debug.MemoryInfo();
            Integer kb = privateDirtyKb.get(pids[i]);
            // Only dalvikPrivateDirty is filled. A pid with no entry reports 0, for example pid
            // 2005 in the running-apps test.
            result[i].dalvikPrivateDirty = kb == null ? 0 : kb;
        }
        return result;
    }
}
