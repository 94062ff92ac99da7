// Stand-in for the Facebook SDK (sign-in service, not rebuilt). The me request answers, on the main looper, with
// the logged-in user's id and name (no name when the login gave none), or with an error when the device has
// no network.
package com.facebook;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConnectivityManager connectivity = FacebookSdk.getApplicationContext().getSystemService(ConnectivityManager.class);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                callback.onCompleted(null, new GraphResponse(new FacebookRequestError()));
                return;
            }
            JSONObject me = new JSONObject();
            try {
                me.put("id", accessToken.getUserId());
                if (accessToken.userName != null) {
                    me.put("name", accessToken.userName);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callback.onCompleted(me, new GraphResponse(null));
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
