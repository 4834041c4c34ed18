package com.lanlera.supersaver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Static one-shot shell commands, plus one su session per instance that stays open across calls.
 */
public class RootShell {
    static class ShellResult {
        int exitCode;
        boolean success;
    }

    private static RootShell INSTANCE = null;
    private Process process;
    private DataOutputStream stdin;
    private DataInputStream stdout;
    private boolean rootGranted;
    public static final String[] RESULT_MESSAGES = { "Failure", "Success",
            "Permission denied", "not allowed to su" };


    private RootShell() {
        rootGranted = false;
    }

    public synchronized static RootShell getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new RootShell();
        }
        return INSTANCE;
    }


    /**
     * Execute command(s) in a new shell (su when isRoot, else sh) without keeping a session.
     *
     * @param isRoot
     *            Whether to run the commands through su.
     * @param cmds
     *            The command(s) to be executed.
     * @return exit code
     */
    public static int runCommand(boolean isRoot, String... cmds) {
        // Stays 255 unless the shell exits normally. -1 is set only on NumberFormatException.
        int exitCode = 255;
        Process process = null;
        try {
            String bin = "sh";
            if(isRoot) {
                bin = "su";
            }
            process = new ProcessBuilder().command(bin)
                    .redirectErrorStream(true).start();

            DataOutputStream stdin = new DataOutputStream(
                    process.getOutputStream());

            for (String cmd : cmds) {
                stdin.writeBytes(cmd + '\n');
            }
            // The trailing exit makes the shell quit, so waitFor returns its exit status, which is
            // that of the last command run.
            stdin.writeBytes("exit\n");
            stdin.flush();
            // The output is read to its end before the wait, so a shell that writes more than a
            // pipe holds is never blocked.
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (out.readLine() != null) {
            }
            exitCode = process.waitFor();


        } catch (NumberFormatException e) {
            e.printStackTrace();
            exitCode = -1;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            exitCode = 255;
        } catch (Exception ex) {
            ex.printStackTrace();
            exitCode = 255;
        }finally {
            if(process != null){
                // The shell process never outlives the call, even when an error is thrown.
                process.destroy();
            }
        }
        return exitCode;
    }

    /**
     * Execute command(s) in the kept root session.
     *
     * @param cmds
     *            The command(s) to be executed as root.
     * @return exit code of command execution
     */
    public int runInSession(String... cmds) {
        // -1 is returned when root cannot be obtained.
        int exitCode = -1;
        if(!rootGranted) {
            initRootShell();
        }
        if (!rootGranted) {
            return exitCode;
        }
        ShellResult sr = new ShellResult();
        // The result is the status that the echo reports for the last command, or 255 when the
        // stream ends first; the session is then gone, so the next call starts su again.
        sr.exitCode = 255;
        sr.success = false;
        try {

            for (String cmd : cmds) {
                stdin.writeBytes(cmd + "\n");
            }

            // The echo marks the end of this batch. Output lines before it are read and dropped.
            stdin.writeBytes("echo finish $?\n");
            stdin.flush();
            BufferedReader r = new BufferedReader(new InputStreamReader(stdout));
            String str;
            while (true) {
                str = r.readLine();
                if (str == null) {
                    rootGranted = false;
                    break;
                }
                Logger.logError("ShellCmd", "str=" + str);
                if (str.startsWith("finish ")) {
                    sr.exitCode = Integer.parseInt(str.substring(7));
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The session is gone, so the next call starts su again.
            rootGranted = false;
            sr.exitCode = 255;
            return sr.exitCode;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            sr.exitCode = -1;
        }catch (Exception ex) {
            sr.exitCode = 255;
            ex.printStackTrace();
        }
        return sr.exitCode;
    }

    /**
     * Check if root access is available synchronously.
     *
     * @return True if root access is available, else false.
     */
    public boolean isRootAvailable() {
        return rootGranted;
    }

    /**
     * Starts su and waits for its echo. Root counts as granted only when "finish" comes back; if
     * su is denied the stream ends and rootGranted stays false. An open session with root granted
     * is reused. Synchronized on the instance so concurrent callers start only one su.
     */
    public synchronized boolean initRootShell() {
        try {
            if (stdin == null || stdout == null || !rootGranted) {
                if (process != null) {
                    process.destroy();
                }
                process = new ProcessBuilder().command("su")
                        .redirectErrorStream(true).start();
                stdin = new DataOutputStream(process.getOutputStream());
                stdout = new DataInputStream(process.getInputStream());
                stdin.writeBytes("echo finish\n");
                stdin.flush();
                String str;
                BufferedReader r = new BufferedReader(new InputStreamReader(stdout));
                while (true) {
                    str = r.readLine();
                    if (str == null) {
                        break;
                    }
                    Logger.logError("ShellCmd", "str=" + str);
                    if (str.equals("finish")) {
                        rootGranted = true;
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.logError("ShellCmd", "initRootShell return " + rootGranted);
        return rootGranted;
    }
}
