/*
 * Gathers the names of packages to spare. A caller takes a fresh list from getDefaults and passes
 * it to the add methods. Those methods query the package manager, telephony and the input method
 * manager, and append each package through addPackage. The list therefore keeps first-seen order
 * with no duplicates and no nulls. isProtected stands apart: it checks one PackageInfo's services
 * against the bind permission set, for callers that walk installed packages themselves.
 */
package com.lanlera.supersaver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the first white list: the packages in R.array.default_white_list, plus the packages that
 * send SMS, dial, serve as home screen and serve as input method on this device, plus packages
 * whose services the system binds through a system permission.
 */
public class WhiteListDefaults {

    /**
     * Permissions the system requires of a service it binds itself. A package guarding a service
     * with one of these runs something the system relies on, so it must not be killed.
     */
    private static final Set<String> SYSTEM_BIND_PERMISSIONS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "android.permission.BIND_ACCESSIBILITY_SERVICE",
                    "android.permission.BIND_INPUT_METHOD",
                    "android.permission.BIND_WALLPAPER",
                    "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
                    "android.permission.BIND_DEVICE_ADMIN",
                    "android.permission.BIND_VPN_SERVICE",
                    "android.permission.BIND_APPWIDGET",
                    "android.permission.BIND_TEXT_SERVICE",
                    "android.permission.BIND_VOICE_INTERACTION",
                    "android.permission.BIND_DREAM_SERVICE",
                    "android.permission.BIND_PRINT_SERVICE",
                    "android.permission.BIND_NFC_SERVICE",
                    "android.permission.BIND_REMOTEVIEWS",
                    "android.permission.BIND_TV_INPUT",
                    "android.permission.BIND_CONDITION_PROVIDER_SERVICE",
                    "android.permission.BIND_CARRIER_SERVICES",
                    "android.permission.BIND_CHOOSER_TARGET_SERVICE",
                    "android.permission.BIND_QUICK_SETTINGS_TILE",
                    "android.permission.BIND_AUTOFILL_SERVICE",
                    "android.permission.BIND_CALL_SCREENING_SERVICE",
                    "android.permission.BIND_INCALL_SERVICE",
                    "android.permission.BIND_TELECOM_CONNECTION_SERVICE",
                    "android.permission.BIND_VISUAL_VOICEMAIL_SERVICE",
                    "android.permission.BIND_MIDI_DEVICE_SERVICE")));

    /** The packages of the default_white_list string-array resource, in a new modifiable list. */
    public static List<String> getDefaults(Context context) {
        // The resource array is copied into an ArrayList so the add methods can append to it. The
        // list from Arrays.asList alone is fixed size and throws on add.
        return new ArrayList<>(Arrays.asList(
                context.getResources().getStringArray(R.array.default_white_list)));
    }

    /** Adds the apps that can send an SMS, and the default SMS app on API 19+. */
    public static void addSmsPackages(Context context, List<String> list) {
        // ACTION_SENDTO with an smsto: URI resolves to every activity that can compose an SMS, not
        // only the default one.
        addActivityPackages(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), list);
        // Telephony.Sms.getDefaultSmsPackage exists from API 19. A null result is skipped by
        // addPackage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            addPackage(Telephony.Sms.getDefaultSmsPackage(context), list);
        }
    }

    /** Adds the apps that can dial. */
    public static void addDialerPackages(Context context, List<String> list) {
        addActivityPackages(context, new Intent(Intent.ACTION_DIAL), list);
    }

    /** Adds the apps that serve as home screen. */
    public static void addLauncherPackages(Context context, List<String> list) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // CATEGORY_HOME limits ACTION_MAIN to activities that can act as home screen, so every
        // installed launcher is kept, not just the current one.
        intent.addCategory(Intent.CATEGORY_HOME);
        addActivityPackages(context, intent, list);
    }

    /** Adds the apps that serve as input method. */
    public static void addKeyboardPackages(Context context, List<String> list) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing manager or a null list leaves the list unchanged.
        if (imm == null) {
            return;
        }
        // getInputMethodList covers every installed input method, enabled or not, so a keyboard
        // the user switches to later is already kept.
        List<InputMethodInfo> methods = imm.getInputMethodList();
        if (methods == null) {
            return;
        }
        for (InputMethodInfo method : methods) {
            if (method != null) {
                addPackage(method.getPackageName(), list);
            }
        }
    }

    /**
     * True when one of the package's services is guarded by a permission the system uses to bind
     * it. pi must come with GET_SERVICES, otherwise services is null and this is false.
     */
    public static boolean isProtected(PackageInfo pi) {
        // Example: a package whose only service has permission BIND_WALLPAPER gives true; one
        // whose services declare no permission gives false.
        if (pi == null || pi.services == null) {
            return false;
        }
        for (ServiceInfo service : pi.services) {
            // The permission must match a set entry exactly. The first match returns, so later
            // services are not examined.
            if (service != null && service.permission != null
                    && SYSTEM_BIND_PERMISSIONS.contains(service.permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the intent to activities with no flags and appends each owning package. A null
     * result adds nothing.
     */
    private static void addActivityPackages(Context context, Intent intent, List<String> list) {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (infos == null) {
            return;
        }
        for (ResolveInfo info : infos) {
            if (info != null && info.activityInfo != null) {
                addPackage(info.activityInfo.packageName, list);
            }
        }
    }

    private static void addPackage(String packageName, List<String> list) {
        // A linear contains check keeps the list duplicate-free in first-seen order. Adding com.a
        // to [com.a, com.b] leaves it unchanged, and adding null does nothing.
        if (packageName != null && !list.contains(packageName)) {
            list.add(packageName);
        }
    }
}
