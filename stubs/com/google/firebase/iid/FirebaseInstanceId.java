// Stand-in for Firebase instance ID (it needs Google's servers): the token is made once on this
// device for the app's sender ID, here its package name, kept in the app's preferences and handed
// back through a play-services Task.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    public final Context app;

    public FirebaseInstanceId(Context app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences pref = app.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String key = app.getPackageName() + "|*";
        if (!pref.contains(key)) {
            pref.edit().putString(key, UUID.randomUUID().toString()).commit();
        }
        return Tasks.forResult(new InstanceIdResult(pref.getString(key, "")));
    }
}
