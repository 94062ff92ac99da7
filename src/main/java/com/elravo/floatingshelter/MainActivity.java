/*
 * Connects a Unity game to Android services. At start it reads a room id from the launch URI, sets
 * up Facebook sign-in, Google sign-in and Google Play billing, and runs a launch permission
 * request driven by manifest meta-data. It also gathers OpenInstall install and wake-up parameters
 * into the shared GameApplication.json. Each result goes back to Unity through callUnityFunc,
 * which needs setUnityGameObjectName to have been called first. Until then messages are only
 * logged, so setUnityGameObjectName replays the stored share parameters and aliMsg. Unity also
 * calls the public methods directly for permissions, channel ids, device data and ads through
 * CallJavaFunc.
 */
package com.elravo.floatingshelter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.bytedance.hume.readapk.HumeSDK;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.torvilia.unityplugin.PhotoPicker;
import com.torvilia.unityplugin.UUIDHelper;
import com.meituan.android.walle.WalleChannelReader;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the Unity activity and the billing listener: billing events reach the
 * IGooglePlayBillingClientEvents overrides near the end and are forwarded to Unity. The static
 * fields app, container and _mainContext let static helpers and other classes reach the running
 * instance and its context.
 */
public class MainActivity extends UnityPlayerActivity implements IGooglePlayBillingClientEvents {
    private static final String FBTAG = "FaceBook";
    private static final String GOOGLE_SIGNIN_SERVER_CLIENTID = "YOUR_GOOGLE_SIGNIN_SERVER_CLIENT_ID";
    /**
     * Request code for the Google sign-in intent. onActivityResult tests the PhotoPicker codes
     * before this one, so it has to differ from them to reach onGoogleLoginActivityResult.
     */
    private static final int GOOGLE_SIGN_IN = 9001;
    private static final String GoogleLoginTAG = "GoogleLogin";
    private static String TAG = "JAQ";
    /**
     * Overwritten by getAllPermissionCallbck with the ttcsj_isshowsplash preference; it keeps its
     * initial true if that method never runs, e.g. when the qid channel is "-1".
     */
    public static boolean IsShowSplash = true;
    /**
     * Static copy of the Unity receiver name, set together with _gameObjectName and returned by
     * getUnityGameobjectName.
     */
    public static String goName;
    /**
     * When non-null at the time setUnityGameObjectName runs, it is sent to Unity as OnAliCallBack
     * with errorCode 0 and this value as session.
     */
    public static String aliMsg;
    public static Context _mainContext;
    public static MainActivity app;
    /**
     * Unity object that receives UnitySendMessage calls; null until setUnityGameObjectName runs,
     * and while it is null or empty callUnityFunc drops every message with a log.
     */
    private String _gameObjectName = null;

    public static ViewGroup container;
    /**
     * Room id parsed from the launch URI query; 0 means none was found or parsing failed.
     */
    private int RoomID = 0;
    public String wxAppId = "";

    public String wxPartner = "";
    private boolean isAliInit = false;
    public GooglePlayBillingClient getGooglePlayBilling() { return this.googlePlayBilling; }
    private GooglePlayBillingClient googlePlayBilling;
    /**
     * Created in initFb during onCreate; onActivityResult passes every result to it, so initFb has
     * to run before any activity result can arrive.
     */
    private CallbackManager mCallbackManager;
    private GoogleSignInClient mGoogleSignInClient;
    ArrayList<File> files = new ArrayList<>();
    String[] stringItem = new String[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a new instance _gameObjectName is still null, so this call only logs; the same JSON
        // is sent again when Unity registers through setUnityGameObjectName.
        if (GameApplication.json != null) {
            callUnityFunc("OnGetShareParam", GameApplication.json.toString());
        }

        Log.d("csj","mainoncreate");
        Intent intent = getIntent();
        String scheme = intent.getScheme();

        Uri uri = intent.getData();

        System.out.println("MainActivity------->onCreate:");
        System.out.println("scheme:" + scheme);
        if (uri != null) {

            String queryString = uri.getQuery();

            // A query shorter than 7 characters, the length of "roomid=", is skipped. For
            // "roomid=1234" the split gives ["roomid", "1234"] and RoomID becomes 1234. A query
            // with more parameters, such as "roomid=5&x=1", splits into three parts and is
            // ignored. A non-numeric value is caught and RoomID stays 0.
            if (queryString != null && queryString.length() >= 7) {
                String[] values = queryString.split("=");
                Log.i("kill_virus", "values.length:" + values.length);
                if (values.length == 2 && values[0].equals("roomid")) {
                    try {
                        Log.i("kill_virus", "roomID:" + values[1]);
                        this.RoomID = Integer.parseInt(values[1]);
                    } catch (NumberFormatException e) {
                        System.out.println(e);
                    }

                }

            }

            Log.i("kill_virus", "RoomID:" + this.RoomID);
            Log.i("kill_virus", "queryString:" + queryString);

        }


        // Application context kept for the static helpers (GetChanel, hasSimCard) and preference
        // reads, so those helpers need onCreate to have run.
        _mainContext = getApplicationContext();
        // An instance that finishes at once below (FLAG_ACTIVITY_BROUGHT_TO_FRONT) leaves these
        // on the running one.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            MainActivity.app = this;

            MainActivity.container = (ViewGroup) getWindow().getDecorView();
        }

        //初始化Facebook登录
        initFb();

        //初始化Google登录
        initGoogleLogin();

        // The billing client gets this activity both as context and as the
        // IGooglePlayBillingClientEvents listener whose overrides forward to Unity.
        this.googlePlayBilling = new GooglePlayBillingClient(this,this);

        // Channel value stored under key "qid" and read with WalleChannelReader. When it is
        // exactly "-1", the launch permission flow, OpenInstall setup and share-parameter lookup
        // are all skipped, so getAllPermissionCallbck and ShowSplashAd never run.
        String qidStr = WalleChannelReader.get(_mainContext, "qid");


        if (qidStr != null && !qidStr.isEmpty() && qidStr.equals("-1")) {

        } else {
            this.checkAndRequestPermission();
            OpenInstall.init(this);
            // Install data is queried only when no share parameters exist yet; the wake-up data
            // carried by this launch intent is then handled by wakeUpAdapter.
            GetShareParam();
            OpenInstall.getWakeUp(getIntent(), wakeUpAdapter);
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(_mainContext);
        boolean ali_isgetsession = defaultSharedPreferences.getBoolean("ali_isgetsession", true);
        String adjust_adid = Adjust.getAdid();


        // Checked only after the SDK setup above, so this short-lived instance still runs that
        // setup before it finishes.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Log.i(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            finish();
            return;
        }
    }

    /**
     * Install-time data is written only to GameApplication.json here and not sent to Unity; it
     * reaches Unity when onCreate of a later instance or setUnityGameObjectName finds it.
     */
    public void GetShareParam() {
        if (GameApplication.json == null || GameApplication.json.toString().isEmpty()) {
            OpenInstall.getInstall(new AppInstallAdapter() {
                @Override
                public void onInstall(AppData appData) {
                    // Null or empty install data leaves GameApplication.json untouched. Otherwise
                    // a fresh object replaces it, holding errCode "0", bindData and channelCode.
                    if (!(appData == null || appData.isEmpty())) {
                        String channelCode = appData.getChannel();
                        String bindData = appData.getData();
                        GameApplication.json = new JSONObject();
                        try {
                            Log.d("onCreate OpenInstall", "bindData : bindData = " + bindData);
                            GameApplication.json.put("errCode", "0");
                            GameApplication.json.put("bindData", bindData);
                            GameApplication.json.put("channelCode", channelCode);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike the install path, wake-up data is merged into any existing JSON, with the three keys
     * overwritten and others kept, and is sent to Unity at once. If no receiver is registered yet
     * the send only logs, but the data stays for replay in setUnityGameObjectName.
     */
    AppWakeUpAdapter wakeUpAdapter = new AppWakeUpAdapter() {
        @Override
        public void onWakeUp(AppData appData) {
            String channelCode = appData.getChannel();
            String bindData = appData.getData();
            if (GameApplication.json == null) {
                GameApplication.json = new JSONObject();
            }
            try {
                GameApplication.json.put("errCode", "0");
                GameApplication.json.put("bindData", bindData);
                GameApplication.json.put("channelCode", channelCode);
                Log.d("onWakeUp OpenInstall", "bindData : bindData = " + bindData);
                callUnityFunc("OnGetShareParam", GameApplication.json.toString());
            } catch (Exception e) {
            }

            Log.d("OpenInstall", "getWakeUp : wakeupData = " + appData.toString());
        }
    };

    /**
     * End of the launch permission flow. The splash flag comes from default preferences and
     * defaults to true. ShowSplashAd runs once, 100 ms later, on the Timer thread rather than the
     * UI thread; timer.cancel() then ends the Timer's thread.
     */
    private void getAllPermissionCallbck() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(_mainContext);
        boolean isShowSplash = defaultSharedPreferences.getBoolean("ttcsj_isshowsplash", true);
        IsShowSplash = isShowSplash;

        if (isShowSplash) {
            Log.d("crazyducklog", "getAllPermissionCallbck");
            Log.d("crazyducklog", "Timer2");
            final Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            Log.d("crazyducklog", "Timer2");
                            ShowSplashAd();
                            timer.cancel();
                        }
                    },
                    100);
        }
    }




    @Override
    protected void onDestroy() {
        System.out.println("MainActivity------->onDestroy:");
        super.onDestroy();
    }

    /**
     * An empty name counts as not granted. Below API 23 permissions are granted at install, so any
     * name is true.
     */
    public boolean hasPermission(String permission) {
        if (permission.isEmpty()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android returns true only after the user has denied the permission once without choosing not
     * to be asked again. It returns false both before the first request and after a permanent
     * denial, and requestPermission relies on that split.
     */
    public boolean shouldShowRequestPermission(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    /**
     * Takes comma-separated names, e.g.
     * "android.permission.CAMERA,android.permission.RECORD_AUDIO" becomes two names in one
     * request. The answer arrives in onRequestPermissionsResult under APPLY_PERMISSION_RESPONSE,
     * which reports only the first grant result to Unity.
     */
    public void requestPermissionListWithouAsk(String permissionList) {
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.split(","), APPLY_PERMISSION_RESPONSE);
        }
    }

    /**
     * The argument is one permission name, not a list; it is not split.
     */
    public void requestPermissionWithouAsk(String permissionList) {
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, new String[]{permissionList}, APPLY_PERMISSION_RESPONSE);
        }
    }

    /**
     * Opens the system app-details screen for this package, where the user can change permissions
     * by hand.
     */
    public void showApplicationSettingWin() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
        startActivity(intent);
    }

    /**
     * Does nothing when the name is empty or the permission is already granted. The Chinese
     * default text replaces an empty deniedAlertContent. The negative button in both dialogs only
     * dismisses, so Unity gets no OnRequestPermissiontResponse in that case.
     */
    public void requestPermission(final String permission, String deniedAlertContent, String deniedAlertActionTitle, final String deniedAlertButtonTitle, final String permAlertButtonTitle) {
        if (!permission.isEmpty()) {
            if (deniedAlertContent.isEmpty()) {
                deniedAlertContent = "没有该权限，无法使用需要此权限的功功能";
            }
            if (!hasPermission(permission)) {
                // With no rationale to show (never asked, or permanently denied), the positive
                // button sends the user to app settings, because a new request could be refused
                // silently. Otherwise the positive button starts the system request.
                if (!shouldShowRequestPermission(permission)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage(deniedAlertContent);
                    alert.setTitle(deniedAlertActionTitle);
                    alert.setPositiveButton(deniedAlertButtonTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
                            MainActivity.this.startActivity(intent);
                        }
                    });
                    alert.setNegativeButton(permAlertButtonTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                    return;
                }
                AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
                alert2.setMessage(deniedAlertContent);
                alert2.setTitle(deniedAlertActionTitle);
                alert2.setPositiveButton(deniedAlertButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, APPLY_PERMISSION_RESPONSE);
                    }
                });
                alert2.setNegativeButton(permAlertButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert2.create().show();
            }
        }
    }

    /**
     * Request code for permissions asked for by Unity; onRequestPermissionsResult reports its
     * outcome as OnRequestPermissiontResponse.
     */
    private static final int APPLY_PERMISSION_RESPONSE = 1;

    /**
     * An empty array counts as all granted.
     */
    public static boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a string from the application's manifest meta-data; null when the package lookup
     * fails.
     */
    private String GetManifestMetaData(String key) {
        try {
            return getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Request code for the launch permission batch; whatever the user answers,
     * onRequestPermissionsResult continues with getAllPermissionCallbck.
     */
    private static final int APPLY_LAUCH_PERMISSION_RESPONSE = 2;
    /**
     * Scans meta-data keys permission1 to permission20; absent keys are skipped, so the numbering
     * may have gaps. A permission is added only when it is not granted and has no pending
     * rationale, so one the user already denied once is not asked for again at launch. Example:
     * permission1 granted and permission3 never asked gives a request for permission3 alone. An
     * empty list goes straight to getAllPermissionCallbck.
     */
    public void checkAndRequestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getAllPermissionCallbck();
            return;
        }
        List<String> permissionLists = new ArrayList<>();
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            for (int i = 1; i <= 20; i ++) {
                String permStr = applicationInfo.metaData.getString("permission"+i);
                if (permStr != null) {
                    Log.d("crazyducklog","request permission: " + permStr);
                    if (!(ActivityCompat.checkSelfPermission(this, permStr) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, permStr))) {
                        permissionLists.add(permStr);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (permissionLists.size() == 0) {
            getAllPermissionCallbck();
        } else {
            String[] permissions = new String[permissionLists.size()];
            permissionLists.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, APPLY_LAUCH_PERMISSION_RESPONSE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("crazyducklog", "onRequestPermissionsResult");
        switch (requestCode) {
            case APPLY_PERMISSION_RESPONSE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("onRequestPermissionsResult------->PERMISSION_GRANTED:");
                    callUnityFunc("OnRequestPermissiontResponse","0");
                    return;
                }
                System.out.println("onRequestPermissionsResult------->PERMISSION_DENIED:");
                callUnityFunc("OnRequestPermissiontResponse","1");
                return;
            case APPLY_LAUCH_PERMISSION_RESPONSE:
                getAllPermissionCallbck();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.mCallbackManager.onActivityResult(requestCode,resultCode,data);
        if (requestCode != PhotoPicker.ACTIVITY_REQUEST_CODE_ALBUM && requestCode != PhotoPicker.ACTIVITY_REQUEST_CODE_CAMERA && requestCode != PhotoPicker.ACTIVITY_REQUEST_CODE_CROP) {
            if (requestCode == GOOGLE_SIGN_IN) {
                onGoogleLoginActivityResult(resultCode, data);
                return;
            }
            return;
        }
        PhotoPicker.onPickedResult(requestCode, resultCode, data);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    static public String getUnityGameobjectName() {
        return MainActivity.goName;
    }

    /**
     * Sends the named method call with one string argument to the registered Unity object; without
     * a registered name the message is logged and lost, not queued.
     */
    public void callUnityFunc(String name, String params) {
        if (!TextUtils.isEmpty(this._gameObjectName)) {
            UnityPlayer.UnitySendMessage(this._gameObjectName, name, params);
        } else {
            Log.i("kill_virus", "Unity对象为空  错误代码: 1");
        }
    }

    /**
     * Registers the receiver and replays data that may have arrived before Unity was ready: the
     * stored share parameters and, if set, aliMsg as an OnAliCallBack JSON with errorCode 0.
     */
    public void setUnityGameObjectName(String objName) {
        this._gameObjectName = objName;
        MainActivity.goName = objName;
        if (GameApplication.json != null) {
            callUnityFunc("OnGetShareParam", GameApplication.json.toString());
        }
        if (MainActivity.aliMsg != null) {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("errorCode", 0);
                jsonData.put("session", MainActivity.aliMsg);
                callUnityFunc("OnAliCallBack", jsonData.toString());
            } catch (Exception e) {
            }
        }
    }

    // 用于打开等待
    static ProgressDialog _progress;
    /**
     * Each call builds a new dialog and overwrites the static _progress, so cancelWaiting
     * dismisses only the most recent one.
     */
    public void startWating(String msg) {
        _progress = new ProgressDialog(this);

        //set progress dialog message
        if (!TextUtils.isEmpty(msg)) {
            _progress.setMessage(msg);
        }

        //show progress dialog
        _progress.show();
    }

    public static void cancelWaiting() {
        if (_progress != null) {
            _progress.dismiss();
        }
    }

    /**
     * Only shows the waiting dialog with its message; it stays up until cancelWaiting is called.
     */
    public void requestWXLogin() {
        startWating("微信登陆中");
    }

    public void requestPay(String type, String payInfo) {
    }

    public static final File GetFileFromLocal(String Path) {
        return new File(Path);
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two inSampleSize near the ratio of the longer side to 600. Example: 2400x1800 gives
     * ratio 0.25, log base 0.5 of 2, scale 4, about 600x450. For 800 px the ratio 0.75 rounds to
     * exponent 0, scale 1, so the result can stay above 600. The stream is reopened because the
     * first pass consumed it.
     */
    public Bitmap decodeFile(String path) throws IOException {
        final int maxSize = 600;
        File f = new File(path);

        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        FileInputStream fis = new FileInputStream(f);
        BitmapFactory.decodeStream(fis, null, o);
        fis.close();

        int scale = 1;
        if (o.outHeight > maxSize || o.outWidth > maxSize) {
            scale = (int) Math.pow(2, Math.round(Math.log(maxSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        fis = new FileInputStream(f);
        Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
        fis.close();

        return b;
    }


    //把bitmap转byte数组
    public static byte[] bmpToByteArray(Bitmap bmp, int maxSize) {
        int maxSizeBytes = maxSize * 1024;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        float ratio = (float) width / (float) height;
        int maxHeight = 180;
        if (height > maxHeight) {
            width = (int) (maxHeight * ratio);
            height = maxHeight;
        }
        Bitmap target_bmp = Bitmap.createBitmap(width,
                height, Bitmap.Config.RGB_565);
        Canvas target_canvs = new Canvas(target_bmp);
        Rect dstRect = new Rect(0, 0,
                width, height);
        target_canvs.drawBitmap(bmp, null,
                dstRect, null);

        int quality = 91;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        target_bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);


        while (output.toByteArray().length > maxSizeBytes && quality > 0) {
            output.reset();
            target_bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
            quality -= 10;
        }
        // The logged value is 10 below the last quality used: if 81 fits, 71 is logged. If even
        // quality 1 is too large, the oversized bytes are still returned.
        Log.i("kill_virus", "bmpToByteArray-----> quality:" + quality);
        byte[] result = output.toByteArray();

        try {
            output.close();
        } catch (Exception e) {

        }


        return result;

    }

    //把bitmap转byte数组
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle, int pix) {
        int mn, mx;
        if (bmp.getHeight() > bmp.getWidth()) {
            mn = bmp.getWidth();
            mx = bmp.getWidth();
        } else {
            mn = bmp.getHeight();
            mx = bmp.getHeight();

        }
        Bitmap target_bmp = Bitmap.createBitmap(mn,
                mx, Bitmap.Config.RGB_565);
        Canvas target_canvs = new Canvas(target_bmp);
        target_canvs.drawBitmap(bmp, new Rect(0, 0,
                        mn, mx), new Rect(0, 0,
                        mn, mx),
                null);
        if (needRecycle)
            bmp.recycle();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        //压缩
        target_bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        target_bmp.recycle();
        byte[] result = output.toByteArray();

        try {
            output.close();
        } catch (Exception e) {

        }


        return result;

    }


    //生成唯一的订单号
    private static String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public int getRoomID() {
        return this.RoomID;
    }

    /**
     * Resets to 0, the value getRoomID returns when no room id was parsed.
     */
    public void clearRoomID() {
        this.RoomID = 0;
    }

    /**
     * Reads the integer "type" from the JSON and tracks one fixed Adjust event for types 1, 2 and
     * 3; other types, a missing key or invalid JSON send nothing.
     */
    public void SetPostUrl(String json, int serverId) {
        Log.d(TAG, "msg:" + json);
        try {
            JSONObject jsonData = new JSONObject(json);
            int num = jsonData.getInt("type");
            if (num == 1) {
                Adjust.trackEvent(new AdjustEvent("5rk1b3"));
            } else if (num == 2) {
                Adjust.trackEvent(new AdjustEvent("5qfmq"));
            } else if (num == 3) {
                Adjust.trackEvent(new AdjustEvent("s22r2y"));
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Returns the Adjust device id cached in GameApplication.adId; it is fetched again only while
     * the cache is null or "0", and whatever Adjust returns is stored and returned as is.
     */
    public String getVersionCode() {
        Log.d(TAG, String.valueOf(GameApplication.adId));
        if (GameApplication.adId == null || GameApplication.adId.equals("0")) {
            GameApplication.adId = Adjust.getAdid();
            Log.d("adjust", "getVersionCode adid=" + GameApplication.adId);
        }

        return GameApplication.adId;
    }

    /**
     * The qid channel wins unless it is missing, empty or "0", in which case the HumeSDK channel
     * is returned. Example: qid "123" gives "123", qid "0" gives the Hume value. GetChanel applies
     * the same rule statically.
     */
    public String getCSJQID() {
        String qidStr = WalleChannelReader.get(_mainContext, "qid");
        String csjQid = HumeSDK.getChannel(_mainContext);
        if (qidStr != null && !qidStr.isEmpty()) {
            if (qidStr.equals("0")) {
                return csjQid;
            } else {
                return qidStr;
            }
        }
        return csjQid;
    }

    /**
     * Only SIM_STATE_ABSENT and SIM_STATE_UNKNOWN count as no SIM; locked or ready states count as
     * present. Uses _mainContext, so onCreate must have run first.
     */
    public boolean hasSimCard()
    {
        TelephonyManager telephonyManager = (TelephonyManager) MainActivity._mainContext.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        boolean result = true;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        Log.d("try",result?"有SIM卡":"无SIM卡");

        return result;
    }

    public static String GetChanel() {
        String qidStr = WalleChannelReader.get(_mainContext, "qid");
        String csjQid = HumeSDK.getChannel(_mainContext);
        if (qidStr != null && !qidStr.isEmpty()) {
            if (qidStr.equals("0")) {
                return csjQid;
            } else {
                return qidStr;
            }
        }
        return csjQid;
    }
/**
 * With needDialog true, showInstallAppDialog runs on every call; otherwise it runs only until
 * hasOpen has been set by the first such call.
 */
public void showOpenOrInstallAppDialog(boolean needDialog){
        if(needDialog){
            showInstallAppDialog(false);
        }else{
            if(!hasOpen) {
                showInstallAppDialog(false);
            }
        }
    }
    private void showInstallAppDialog(boolean needGoTo) {
        hasOpen = true;
    }
    private boolean hasOpen = false;
    public String GetPackageName(){
        return getPackageName();
    }
    /**
     * Expects JSON such as {"func":"LoadAd","count":2,"uuid":"u","userId":"p"}, which runs
     * LoadAd(2) and then ShowAd("u","p"). Each func runs the tail of the chain InitSdk,
     * ResetAdIsShow, SetAdCode, LoadAd, and all five then reach ShowAd, so uuid and userId are
     * always needed. An unknown func returns without any call. A missing key throws JSONException,
     * which is swallowed: steps already run stay done and ShowAd is skipped.
     */
    public void  CallJavaFunc(String params){
        try {
            JSONObject json = new JSONObject(params);

            int switchNum = -1;
            String switchStr = json.getString("func");
            switch (switchStr){
                case "InitSdk":
                    switchNum = 0;
                    break;
                case "ResetAdIsShow":
                    switchNum = 1;
                    break;
                case "SetAdCode":
                    switchNum = 2;
                    break;
                case "LoadAd":
                    switchNum = 3;
                    break;
                case "ShowAd":
                    switchNum = 4;
                    break;
            }

            switch (switchNum){
                case 0:
                    //初始化
                    GoogleAdMamager.InitSdk(this);
                    GoogleAdMamager.ResetAdIsShow();
                    GoogleAdMamager.SetAdCode(json.getString("adCode"));
                    GoogleAdMamager.LoadAd(json.getInt("count"));
                    break;
                case 1:
                    //重置
                    GoogleAdMamager.ResetAdIsShow();
                    GoogleAdMamager.SetAdCode(json.getString("adCode"));
                    GoogleAdMamager.LoadAd(json.getInt("count"));
                    break;
                case 2:
                    //设置AdCode
                    GoogleAdMamager.SetAdCode(json.getString("adCode"));
                    GoogleAdMamager.LoadAd(json.getInt("count"));
                    break;
                case 3:
                    //加载
                    GoogleAdMamager.LoadAd(json.getInt("count"));
                    break;
                case 4:
                    //显示
                    break;
                default:
                    return;
            }
            //显示
            GoogleAdMamager.ShowAd(json.getString("uuid"),json.getString("userId"));
        } catch (JSONException e) {
        }
    }
    public void GetQueryID() {

    }
    public void InitCSJ(String adCode) {

    }
    public void AddCSJRewardVideo(int count, String adCode, int index) {

    }
    public void preloadAD(int count, int index) {

    }
    public void ShowSplashAd() {

    }

    public void ShowCSJFullVideo() {

    }
    public void InitCSJFullVideo(int index, int count, int width, String adCode) {

    }
    public void GetTaiJiDunIPAndPort(String adCode, int count, int count1, String uuid){

    }
    public void SetSafeSwitch(boolean open) {

    }
    public void OnRegister(){

    }
    public void InitCSJRewardVideoCode(String qid, String imei, String mac){

    }
    public void AddGDTRewardVideo(String mac, int appId){

    }


    public String GetDeviceUUID() {
        return UUIDHelper.GetUUID();
    }

    private static int VMP_SIGN_WITH_GENERAL_WUA2 = 3;

    // Facebook 登录
    private void initFb() {
        Log.d(FBTAG, "initFb sdkversion: " + FacebookSdk.getSdkVersion());
        this.mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this.mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                OnFBSuccessResult(loginResult);
            }

            @Override
            public void onCancel() {
                Log.d(FBTAG, "取消登录 ");
                onFbResult(1, "cancle login", "");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(FBTAG, "登陆失败：" + error.getMessage());
                onFbResult(2, "login error", "");
            }
        });
    }

    /**
     * Logs out first so each call starts a fresh login, and passes the static app instance set in
     * onCreate as the activity.
     */
    public void loginFb() {
        Log.d(FBTAG, "loginFb: ");
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(app, Arrays.asList("public_profile"));
    }

    /**
     * Unity gets nothing at login success itself; the result is sent only after the asynchronous
     * Graph "me" request returns, with the user id as msg. Only "name" is read from the requested
     * fields.
     */
    void OnFBSuccessResult(LoginResult loginResult) {
        final String userID = loginResult.getAccessToken().getUserId();
        Log.d(FBTAG, "登陆成功    \n id: " + userID);
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                FacebookRequestError error = response.getError();
                // a Graph error, such as no network, is reported like a missing name
                if (error == null) {
                    try {
                        onFbResult(0, userID, object.getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFbResult(3, userID, "get name failed");
                    }
                } else {
                    onFbResult(3, userID, "get name failed");
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The finally block sends {"code","msg","name"} to OnFbLoginCallback even if a put fails, in
     * which case the JSON may lack the later fields.
     */
    private void onFbResult(int code, String msg, String name) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("code", code);
            jsonData.put("msg", msg);
            jsonData.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            callUnityFunc("OnFbLoginCallback", jsonData.toString());
        }
    }

    // Google 登录
    private void initGoogleLogin() {
        Log.d(GoogleLoginTAG, "initGoogleLogin");
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestIdToken(GOOGLE_SIGNIN_SERVER_CLIENTID)
                .build();
        this.mGoogleSignInClient = GoogleSignIn.getClient(this, options);
    }

    /**
     * Signs out first, then launches the account picker in the completion callback whatever the
     * sign-out outcome, so a cached account is not picked silently.
     */
    public void loginGoogle() {
        Log.d(GoogleLoginTAG, "loginGoogle: ");
        this.mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
            }
        });
    }

    /**
     * resultCode is not checked; the outcome comes from the task. getResult throws ApiException
     * for failures, including cancel, and Unity then gets code 1 with a JSON msg holding
     * eStatusCode and eMessage.
     */
    private void onGoogleLoginActivityResult(int resultCode, Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String accountId = account.getId();
            String displayName = account.getDisplayName();
            Log.d(GoogleLoginTAG, " Signed in successfully! accountID=" + accountId + ", displayName=" + displayName);
            onGoogleLoginCallback(0, "Login Successful!", accountId, displayName);
        } catch (ApiException e) {
            Log.d(GoogleLoginTAG, "SignIn Failed! code=" + e.getStatusCode() + " msg=" + e.getMessage());
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("eStatusCode", e.getStatusCode());
                jsonData.put("eMessage", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            } finally {
                onGoogleLoginCallback(1, jsonData.toString(), "", "");
            }
        }
    }

    /**
     * Sends {"code","msg","googleId","googleDisplayName"} to OnGoogleLoginCallback; the finally
     * block sends it even when a put fails.
     */
    private void onGoogleLoginCallback(int code, String msg, String googleId, String googleDisplayName) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("code", code);
            jsonData.put("msg", msg);
            jsonData.put("googleId", googleId);
            jsonData.put("googleDisplayName", googleDisplayName);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            callUnityFunc("OnGoogleLoginCallback", jsonData.toString());
        }
    }

    // Google Play 支付回调，转发给 Unity
    @Override
    public void onBillingClientConnected() {
        callUnityFunc("OnBillingClientConnected", "");
    }

    @Override
    public void onBillingClientDisconnected() {
        callUnityFunc("OnBillingClientDisconnected", "");
    }

    @Override
    public void onBillingProductDetailsReady(String productId) {
        callUnityFunc("OnBillingProductDetailsReady", productId);
    }

    @Override
    public void onBillingProductDetailsFailed(String productId) {
        callUnityFunc("OnBillingProductDetailsFailed", productId);
    }

    @Override
    public void onBillingPurchased(String productId, String token) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("productId", productId);
            jsonData.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            callUnityFunc("OnBillingPurchased", jsonData.toString());
        }
    }

    @Override
    public void onBillingCancel() {
        callUnityFunc("OnBillingCancel", "");
    }

    @Override
    public void onBillingFailed(int code) {
        callUnityFunc("OnBillingFailed", String.valueOf(code));
    }

    // Ad entry points called from Unity; they do nothing in this build.
    public static void MADInitFullVideo(final int adParam, final String codeId,final int width) {
    }

    public static boolean MADIsFullVideoLoading() {
        return false;
    }

    public static boolean MADIsFullVideoReady() {
        return false;
    }

        public static void MADLoadFullVideo(final String payload,final String userId) {
    }

    public static void MADShowFullVideo(final String orderId) {
    }
    public static void MADVideoCheckSwitch(final boolean isByOrder,final boolean isSkip){
    }

    public void MADInitBanner(int adParam, String codeId, final int width) {

    }

    public void MADLoadBanner() {

    }

    public void MADShowBanner(int location) {
    }

    public void MADReshowBanner() {

    }

    public boolean MADBannerIsReady() {

        return false;
    }

    public boolean MADBannerLoading() {
        return false;
    }


    public void MADRemoveBanner() {

    }

    public void MADHideBanner() {

    }

    public void MADInitFeed(int adParam, String codeId, int adWidth) {

    }

    public void MADLoadFeed() {

    }

    public void MADShowFeed(int location) {

    }

    public void MADRemoveFeed() {

    }

    public float MADFeedGetHeight() {

        return 0;
    }

    public float MADFeedGetWidth() {

        return 0;
    }

    public boolean MADIsFeedReady() {

        return false;
    }

    public boolean MADIsFeedLoading() {

        return false;
    }

    public void MADInitInterAd(int adParam, String codeId, int orientation) {

    }

    public void MADLoadInter() {

    }

    public boolean MADIsInterReady() {

        return false;
    }

    public boolean MADIsInterLoading() {

        return false;
    }

    public void MADShowInter() {

    }

    public void MADInitVideo(int adParam, String codeId, int orientation) {

    }

    public void MADLoadVideo(String skip,String accountNum) {

    }

    public void MADShowVideo(String orderId) {

    }

    public boolean MADIsVideoReady() {
        return false;
    }

    public boolean MADIsVideoLoading() {

        return false;
    }
}
