/*
 * Exercises two private rules through reflection: AppMonitor's choice of a foreground app from a
 * poll list, and RootShell's exit-status handling for one-shot commands and for a kept session.
 * The monitor test needs three things before it calls pickForegroundApp: a home activity that
 * resolves, and a previous poll planted in the foregroundApps field. The shell test runs real `sh`
 * processes, so the host needs a POSIX shell. It hands the RootShell singleton an already open
 * process by setting its private fields, so no root request is made.
 */
package com.lanlera.supersaver;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class MonitorAndShellRulesTest extends AppTestBase {

    /** With a home screen on top, the monitor picks the first app of the previous poll that left the front. */
    @Test
    public void foregroundPickNeedsHomeOnTop() throws Exception {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        // Makes the launcher resolve for the home intent, so the monitor can recognise it at the
        // top of the current list.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        AppMonitor monitor = AppMonitor.getInstance(app);
        Field previous = AppMonitor.class.getDeclaredField("foregroundApps");
        previous.setAccessible(true);
        previous.set(monitor, Arrays.asList("com.example.a", "com.example.b"));
        Method pick = AppMonitor.class.getDeclaredMethod("pickForegroundApp", List.class);
        pick.setAccessible(true);

        // The previous poll was a, b and the current one is launcher, a. Package a is still in
        // front and b has left, so b is picked.
        assertEquals("com.example.b", pick.invoke(monitor, Arrays.asList("com.example.launcher", "com.example.a")));
        // Every app of the previous poll is still present, so nothing has left the front and the
        // result is null.
        assertNull(pick.invoke(monitor, Arrays.asList("com.example.launcher", "com.example.a", "com.example.b")));
        // Without the launcher in the list nothing is picked, even though a and b have both left.
        assertNull(pick.invoke(monitor, Collections.singletonList("com.example.c")));
        assertNull(pick.invoke(monitor, Collections.emptyList()));
    }

    /** One-shot commands and the kept session return the exit status of the last command run, however much they print; a session whose shell has gone fails and is dropped. */
    @Test(timeout = 20000)
    public void shellCommandReturnsTheExitStatus() throws Exception {
        assertEquals(3, RootShell.runCommand(false, "exit 3"));
        assertEquals(0, RootShell.runCommand(false, "true"));
        assertEquals(0, RootShell.runCommand(false, "false", "true"));
        assertEquals(1, RootShell.runCommand(false, "true", "false"));
        // seq prints 100000 lines before the exit, so this checks that heavy output does not stop
        // the status 3 from being read back.
        assertEquals(3, RootShell.runCommand(false, "seq 100000", "exit 3"));

        RootShell session = RootShell.getInstance();
        Process sh = new ProcessBuilder("sh").redirectErrorStream(true).start();
        // Points the session's process, stdin and stdout at a plain shell and marks root as
        // granted, so runInSession uses this shell directly.
        Object[][] opened = {{"process", sh}, {"stdin", new DataOutputStream(sh.getOutputStream())},
                {"stdout", new DataInputStream(sh.getInputStream())}, {"rootGranted", true}};
        for (Object[] value : opened) {
            Field field = RootShell.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(session, value[1]);
        }
        assertEquals(0, session.runInSession("false", "true"));
        assertEquals(1, session.runInSession("true", "false"));
        // exit 0 ends the shell itself, so no status comes back and 255 is returned. The dead
        // session is then dropped, which is why isRootAvailable turns false.
        assertEquals(255, session.runInSession("exit 0"));
        assertFalse(session.isRootAvailable());
    }
}
