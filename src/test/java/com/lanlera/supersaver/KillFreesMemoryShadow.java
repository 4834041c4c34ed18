package com.lanlera.supersaver;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * On a device a killed app's memory becomes available; Robolectric's ActivityManager keeps its
 * memory info as set. Here each killBackgroundProcesses frees FREED_MB.
 */
@Implements(ActivityManager.class)
public class KillFreesMemoryShadow extends ProcessMemoryShadow {
    public static final long FREED_MB = 100;

    @Implementation
    @Override
    protected void killBackgroundProcesses(String packageName) {
        super.killBackgroundProcesses(packageName);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        getMemoryInfoU(memory);
        memory.availMem += FREED_MB * 1024 * 1024;
        setMemoryInfo(memory);
    }
}
