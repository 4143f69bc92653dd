package com.apptimize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Fills an {@link AppInfo} with the app's signing hash. */
final class AppInfoEnricher {
    static final String TAG = AppInfoEnricher.class.getSimpleName();

    private AppInfoEnricher() {
    }

    /** Sets the hash (URL-safe Base64 of the SHA-256 of the first signing certificate). */
    @SuppressWarnings("deprecation")
    static AppInfo enrich(Context context, AppInfo appInfo) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return appInfo;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            appInfo.setAppHash(Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, "Package not found", e);
        } catch (NoSuchAlgorithmException e) {
            Logger.warn(TAG, "No SHA-256", e);
        }
        return appInfo;
    }
}
