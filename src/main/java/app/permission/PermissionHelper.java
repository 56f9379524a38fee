package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and asks for the portal's permissions. Request code 12 asks for the contacts, every other
 * code for storage (write, then read), as MainActivity.onRequestPermissionsResult reads them.
 */
public class PermissionHelper {
    public static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public final Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    /** The file chooser's permissions. */
    public boolean hasPermissions() {
        return hasStoragePermission();
    }

    public void requestPermissions(int requestCode) {
        ActivityCompat.requestPermissions((Activity) context, STORAGE, requestCode);
    }

    public boolean hasStoragePermission() {
        for (String permission : STORAGE) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermission(int requestCode) {
        if (requestCode == 12) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
        } else {
            requestPermissions(requestCode);
        }
    }
}
