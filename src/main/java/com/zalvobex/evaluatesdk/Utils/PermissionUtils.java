/*
 * Both checks go through check(). It answers true at once when the permission is held; otherwise
 * it starts the system request and returns false, and the caller must wait for
 * onRequestPermissionsResult with the same request code. When the user has refused before, the
 * handler first receives the request code with arg1 0, so the screen can explain; the tests see
 * this as a toast.
 */
package com.zalvobex.evaluatesdk.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

/**
 * Asks for the permissions the screen needs. The request codes are the ones that
 * EvaluateActivity.onRequestPermissionsResult reads: 1 for storage, 7 for the microphone.
 */
public class PermissionUtils {
    private static final int REQUEST_STORAGE = 1;
    private static final int REQUEST_AUDIO = 7;

    /** True when storage may be written; otherwise asks for it and returns false. */
    public static boolean checkWriteExternalStorage(Activity activity, Handler handler) {
        return check(activity, handler, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE);
    }

    /** True when the microphone may be used; otherwise asks for it and returns false. */
    public static boolean checkAudioWithReturn(Activity activity, Handler handler) {
        return check(activity, handler, Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO);
    }

    /** Tells the handler how a request ended: what = the request code, arg1 = 1 granted, 0 refused. */
    public static void show(Handler handler, int what, int arg1) {
        // obtainMessage takes a pooled Message; the handler runs it later on its own thread, not
        // during show.
        Message msg = handler.obtainMessage(what);
        msg.arg1 = arg1;
        handler.sendMessage(msg);
    }

    /**
     * checkSelfPermission, shouldShowRequestPermissionRationale and requestPermissions on Activity
     * need Android API level 23 or later.
     */
    private static boolean check(Activity activity, Handler handler, String permission, int requestCode) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            // The user has refused it before: the handler tells them why it is needed.
            show(handler, requestCode, 0);
        }
        // The request is made even after the rationale message, so the explanation comes before
        // the system dialog.
        activity.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }
}
