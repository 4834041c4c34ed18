/*
 * Static helpers for a device-cleaning app: number and pixel conversion, memory readings, Java
 * serialization of objects into the app's files directory, asset copying, process killing, an
 * ongoing notification, and package and su-binary checks. saveObject and loadObject work as a pair
 * on the same file name under getFilesDir. buildNotification and cancelNotification share
 * notification id 1. killProcesses calls isRooted before it uses the root shell. The only shared
 * state is totalMemory, which is filled once when the class loads.
 */
package com.lanlera.supersaver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

public class DeviceUtils {


    /**
     * Multiplies by 10 to the power places, rounds, then divides back. For example, round(3.14159,
     * 2) uses scale 100: 314.159 rounds to 314, giving 3.14. When places is zero or negative the
     * loop never runs, scale stays 1, and the value rounds to a whole number.
     */
    public static double round(double value, int places) {
        int scale = 1;
        for (int i = 0; i < places; i++) {
            scale *= 10;
        }
        return (double) (int) Math.round(value * scale) / scale;
    }

    /**
     * Adding 0.5 before the int cast makes truncation round to the nearest pixel for positive
     * values. For example, density 2.0 and dp 10.3 give 20.6 + 0.5 = 21.1, which becomes 21.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }



    /**
     * Computed once at class initialisation and holds -1 if the read failed.
     */
    public static long totalMemory = readTotalMemory();



    /**
     * Reads only the first line of /proc/meminfo, splits it on whitespace and takes the second
     * token, a kB count, as bytes. For example, "MemTotal: 2048000 kB" gives 2048000 * 1024L =
     * 2097152000. The long literal keeps the product from overflowing int. Only an IOException
     * yields -1; a parse error or an empty file throws instead.
     */
    public static long readTotalMemory() {
        long ret = -1;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            String line = reader.readLine();
            String[] numbers = line.split("\\s+");
            for (String num : numbers) {
                Logger.logInfo(line, num + "\t");
            }

            //total Memory
            ret = Integer.parseInt(numbers[1]) * 1024L;
            reader.close();
        } catch (IOException e) {
            ret = -1;
        }

        return ret;
    }

    public static long availableMemory(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo.availMem;
    }

    /**
     * Overwrites any existing file of that name. A non-serializable object or a write error is
     * only printed, so the caller cannot tell that saving failed.
     */
    public static void saveObject(Context context, Object object, String fileName) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(),
                    fileName)));
            oos.writeObject(object);
            oos.flush();
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Any existing copy is deleted first, then the asset is streamed over in 1 KB chunks until
     * read returns no more bytes. Failures are printed and can leave a partial file.
     */
    public static void copyAssetToFiles(Context context, String fileName) {
        try {
            String destFilePath = context.getFilesDir() + "/" + fileName;
            File destFile = new File(destFilePath);
            if (destFile.exists()) {
                destFile.delete();
            }
            InputStream is = context.getAssets().open(fileName);
            OutputStream os = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();
            os.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * packageNames must not be null; pids may be null or empty. Each package is first asked to
     * stop through ActivityManager, and a shell command line is built for it. The root session
     * runs only when isRooted finds an su binary. The pid kill commands additionally need pids and
     * RootShell's own root check.
     */
    public static void killProcesses(Context context, List<String> packageNames, List<String> pids) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String[] cmdlist = new String[packageNames.size()];
        for (int i = 0; i < packageNames.size(); i++) {
            String packageName = packageNames.get(i);
            cmdlist[i] =
                    "service call activity 79 s16 " + packageName;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                am.killBackgroundProcesses(packageName);
            } else {
                am.restartPackage(packageName);
            }

        }

        if (isRooted()) {
            int res = RootShell.getInstance()
                                   .runInSession(cmdlist);
            Logger.logError("SS", "execRootShellCommand res = " + res);

            if(pids != null && pids.size() > 0){
                if(RootShell.getInstance().isRootAvailable()) {
                    // cmdlist is reused here for one kill command per pid.
                    cmdlist = new String[pids.size()];
                    for (int i = 0; i < pids.size(); i++) {
                        String pid = pids.get(i);
                        cmdlist[i] =
                                "kill " + pid;
                    }
                    res = RootShell.getInstance()
                                   .runInSession(cmdlist);
                    Logger.logError("SS", "execRootShellCommand  pids res = " + res);
                }
            }
        }
    }

    /**
     * Posts the notification under id 1 and also returns it. Tapping it opens MainActivity with
     * the extra fromNotify=true.
     */
    public static Notification buildNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("fromNotify", true);
        // Needed because the activity may be started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);


        builder.setContentTitle(context.getString(R.string.notification_title))
               .setContentText(context.getString(R.string.notification_summary))
               .setContentIntent(pendingIntent)
               .setOngoing(true)
               .setSmallIcon(R.drawable.ic_notify);


        Notification notification = builder.build();
        // Assigning rather than OR-ing replaces every flag the builder set with FLAG_ONGOING_EVENT
        // alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(1, notification);
        return notification;
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Returns true if either of two fixed package names is installed. The second name is looked up
     * only when the first is not found.
     */
    public static boolean hasSocialAppInstalled(Context context) {
        boolean installed = true;
        try {
            context.getPackageManager()
                   .getPackageInfo("com.facebook.katana",
                           0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            try {
                context.getPackageManager()
                       .getPackageInfo("com.instagram.android",
                               0);
            } catch (PackageManager.NameNotFoundException e2) {
                e2.printStackTrace();

                installed = false;
            }
        }
        return installed;
    }


    /**
     * Returns null on any failure: a missing file, a corrupt stream or an unknown class. Callers
     * must check for null and cast the result.
     */
    public static Object loadObject(Context context, String fileName) {
        ObjectInputStream ois = null;
        FileInputStream in = null;
        Object result = null;
        try {
            in = new FileInputStream(new File(context.getFilesDir(), fileName));
            ois = new ObjectInputStream(in);
            result = ois.readObject();
            ois.close();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closed here as well, so a corrupt file or a missing class leaves no stream open.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return result;
    }


    /**
     * Looks for an su file under the system root directory in bin, xbin and sbin, for example
     * <root>/xbin/su. Any one of them counts as rooted.
     */
    public static boolean isRooted() {
        String filePath = Environment.getRootDirectory().getPath().trim()+"/bin/su";
        String filePath2 = Environment.getRootDirectory().getPath().trim()+"/xbin/su";
        String filePath3 =Environment.getRootDirectory().getPath().trim()+"/sbin/su";
        File f = new File(filePath);
        File f2 = new File(filePath2);
        File f3 = new File(filePath3);
        if (f.exists() || f2.exists() || f3.exists())
        {
            return true;
        }
        else
        {
            return false;
        }
    }


}
