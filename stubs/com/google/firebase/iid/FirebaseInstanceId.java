// Stand-in for Firebase instance ID (it needs Google's servers): the token is made once on this
// device, kept in the app's preferences and handed back through a play-services Task.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    public final Context b;

    public FirebaseInstanceId(Context app) {
        this.b = app;
    }

    public static FirebaseInstanceId a() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public Task<f.c.b.q.a> c(String senderId, String scope) {
        SharedPreferences pref = b.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String key = senderId + "|" + scope;
        if (!pref.contains(key)) {
            pref.edit().putString(key, UUID.randomUUID().toString()).commit();
        }
        return Tasks.forResult(new f.c.b.q.a(pref.getString(key, "")));
    }
}
