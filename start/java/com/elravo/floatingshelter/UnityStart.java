/*
 * Drives the app from a calls file inside one Robolectric test. Each line is read, dispatched
 * through perform, then settled, and every step is printed to standard output. perform handles the
 * user's and the device's actions itself and passes every other name to invoke, which finds a
 * public method by name and argument count through convert and value. settle is the only place
 * that records what the app started: it keeps a permission request in permissionRequest and a
 * request for result in awaitingResult. grant, deny and answer later consume those, so each of
 * those lines needs an earlier call that started its request.
 */
package com.elravo.floatingshelter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.PlayStore;
import com.bytedance.hume.readapk.HumeSDK;
import com.fm.openinstall.OpenInstall;
import com.meituan.android.walle.WalleChannelReader;
import com.torvilia.unityplugin.MyVideoActivity;
import com.torvilia.unityplugin.PhotoPicker;
import com.torvilia.unityplugin.SystemUtilsOperation;
import com.torvilia.unityplugin.UUIDHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays Unity's part, and no more. Under Robolectric it launches MainActivity as
 * Android launches the app, names Unity's game object, then runs each line of the calls file
 * (-Dcalls=FILE): a method name and its arguments, tab-separated. After each call it lets the main
 * looper run and prints what came back: the return value, what Unity received, and the activities,
 * dialogs and toasts that were shown. It is not a test: mvn -q test-compile exec:exec -Dcalls=FILE
 *
 * A name is looked up on MainActivity, then on getGooglePlayBilling(), then statically on
 * GoogleAdMamager, UUIDHelper and PhotoPicker; "Class.method" names one of those classes or a
 * stand-in's setup (STAND_IN_SETUP). Parameters of type Activity, Context and
 * PhotoPicker.PickResultHandler take no argument: the start hands in MainActivity and a handler
 * that prints. The user's and the device's part has its own lines:
 * launch [link], grant, deny, answer RESULT [uri] [key=value ...], press positive|negative,
 * click VIEW_ID_NAME, wait MILLIS, MyVideoActivity key=value ...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {
    /**
     * Set on MainActivity after every launch as the receiving game object's name.
     */
    static final String GAME_OBJECT = "UnityGame";
    /**
     * The length every media source reports, so one clip ends after wait 2000.
     */
    static final int CLIP_MILLIS = 2000;
    /**
     * Maps a simple class name to its class, for Class.method lines and for the bare-name search
     * over PROJECT_STATICS.
     */
    static final Map<String, Class<?>> STATICS = new LinkedHashMap<>();
    /**
     * Classes any of whose public static methods a line may call; a bare name tries them in this
     * order, after MainActivity and its billing object.
     */
    static final List<String> PROJECT_STATICS = Arrays.asList("GoogleAdMamager", "UUIDHelper", "PhotoPicker");
    /** The stand-ins' setup a run may use; a purchase can be set by a test's own call only. */
    static final List<String> STAND_IN_SETUP = Arrays.asList("WalleChannelReader.put", "HumeSDK.setChannel",
            "OpenInstall.setInstallData", "PlayStore.addProduct", "PlayStore.markFeatureSupported");

    static {
        // Keyed by simple name, so PlayStore.addProduct finds PlayStore here without its package.
        for (Class<?> c : new Class<?>[]{GoogleAdMamager.class, UUIDHelper.class, PhotoPicker.class,
                WalleChannelReader.class, HumeSDK.class, OpenInstall.class, PlayStore.class}) {
            STATICS.put(c.getSimpleName(), c);
        }
    }

    /**
     * Null until the first launch or the first action that needs MainActivity.
     */
    private ActivityController<MainActivity> main;
    /**
     * The open MyVideoActivity, or null once it has finished or has finished in onCreate.
     */
    private ActivityController<MyVideoActivity> video;
    /**
     * Set by settle from the latest start for result, and cleared by answer before it delivers.
     */
    private ShadowActivity.IntentForResult awaitingResult;
    /**
     * Set by settle from the latest permission request, and cleared by grant or deny.
     */
    private Intent permissionRequest;
    /**
     * How many toasts, and below it how many Adjust events, were already printed, so each prints
     * once.
     */
    private int toastsSeen;
    private int eventsSeen;
    /**
     * The dialog last printed and whether it was showing then, so only changes print.
     */
    private Dialog dialogSeen;
    private boolean dialogShowing;

    /**
     * Runs the one test through JUnitCore so the start can be launched as a program. Failures go
     * to standard error, which keeps standard output for the run's record, and the exit code is 0
     * only on success.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0));
        // The whole file is read before the first call; blank lines and lines starting with # are
        // skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A limit of -1 keeps trailing empty fields, so SetAdCode followed by one tab passes
            // one empty argument instead of none.
            String[] parts = line.split("\t", -1);
            System.out.println("> " + String.join(" ", parts));
            try {
                Object result = perform(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                // The looper runs before the result prints, so whatever the call posted shows up
                // first.
                settle();
                if (result != null) {
                    System.out.println("  = " + describe(result));
                }
            } catch (InvocationTargetException e) {
                // The called method threw: what it did before throwing is still settled and
                // printed, then its cause.
                settle();
                System.out.println("  ! " + e.getCause());
            } catch (RuntimeException e) {
                // Lookup and parse errors, and errors in the built-in actions, print without
                // settling, and the run goes on; a checked exception other than these ends the
                // run.
                System.out.println("  ! " + e);
            }
        }
    }

    private Object perform(String name, String[] args) throws Exception {
        // Built-in action names are matched before any reflection, so a project method with one of
        // these names cannot be called by its bare name.
        switch (name) {
            case "launch":
                launch(args.length > 0 ? args[0] : null);
                return null;
            case "grant":
            case "deny":
                answerPermissions(name.equals("grant"));
                return null;
            case "answer":
                // The result code is a number: answer -1 is RESULT_OK and answer 0 is
                // RESULT_CANCELED.
                answer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
                return null;
            case "press":
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Acts on the latest alert dialog; any word other than positive presses the
                // negative button.
                dialog.getButton(args[0].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                return null;
            case "click":
                // Clicks go to the open video activity if there is one, otherwise to MainActivity,
                // and the view is found by its resource name.
                Activity top = video != null ? video.get() : activity();
                top.findViewById(SystemUtilsOperation.getResId(args[0], "id")).performClick();
                return null;
            case "wait":
                // Advances the looper clock, so delayed work such as a clip's end runs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(args[0])));
                return null;
            case "MyVideoActivity":
                startVideo(args);
                return null;
            default:
                return invoke(name, args);
        }
    }

    private MainActivity activity() {
        // Launches from the launcher on first use, so a calls file need not begin with launch.
        if (main == null) {
            launch(null);
        }
        return main.get();
    }

    /** As Android launches the app: from the launcher, or from a link. */
    private void launch(String link) {
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The explicit class makes both launcher and link intents reach MainActivity.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup runs create through visible, and settle then prints what start-up asked for before
        // the game object is named.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        // The naming is printed as its own step, like a line from the file.
        System.out.println("> setUnityGameObjectName " + GAME_OBJECT);
        main.get().setUnityGameObjectName(GAME_OBJECT);
    }

    /** The user answers the permission dialog; Android hands the answer back. */
    private void answerPermissions(boolean grant) {
        // Needs a request recorded by settle, and the answer covers every permission that request
        // named.
        String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Granting leaves each result at 0, which is PERMISSION_GRANTED, and also grants the
        // permissions to the application; denying fills every result with PERMISSION_DENIED.
        if (grant) {
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        Intent request = permissionRequest;
        // Cleared before delivery so that each request is answered once, and a request made while
        // the answer is handled is recorded afresh by the next settle.
        permissionRequest = null;
        shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** The started activity's answer: a result code, a data uri, and string extras; none set gives null data. */
    private void answer(int resultCode, String[] args) throws Exception {
        // Each argument with = after its first character becomes a string extra, and any other
        // becomes the data uri; answer 0 with nothing after it gives null data.
        Intent data = args.length == 0 ? null : new Intent();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals > 0) {
                data.putExtra(arg.substring(0, equals), arg.substring(equals + 1));
            } else {
                data.setData(Uri.parse(arg));
            }
        }
        Uri output = awaitingResult.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // On a cancel, or when the request named no output, nothing is written.
        if (output != null && resultCode == Activity.RESULT_OK) {
            // the camera or crop app writes its picture where it was asked to
            try (OutputStream out = new FileOutputStream(output.getPath())) {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        Intent request = awaitingResult.intent;
        // Cleared before delivery so a follow-up request, such as a crop after the camera, can be
        // recorded by the next settle.
        awaitingResult = null;
        shadowOf(activity()).receiveResult(request, resultCode, data);
    }

    private void startVideo(String[] args) {
        Intent intent = new Intent(activity(), MyVideoActivity.class);
        for (String arg : args) {
            // Values made only of digits become int extras, so videoClipCount=2 is the int 2; all
            // others, an empty video= included, stay strings.
            String[] pair = arg.split("=", 2);
            if (pair[1].matches("\\d+")) {
                intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        // Only create runs at first, so a finish in onCreate is caught before the rest of the
        // lifecycle.
        video = Robolectric.buildActivity(MyVideoActivity.class, intent).create();
        if (video.get().isFinishing()) {
            // finished in onCreate: Android goes straight to onDestroy
            video.destroy();
            video = null;
            return;
        }
        video.start().postCreate(null).resume().visible();
        SurfaceView surface = video.get().findViewById(SystemUtilsOperation.getResId("wd_surfaceViewForVideo", "id"));
        // A layout without that surface view skips the callbacks.
        if (surface != null) {
            // the device creates the surface once the activity shows
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
        }
    }

    private Object invoke(String name, String[] args) throws Exception {
        List<Object> targets = new ArrayList<>();
        String methodName = name;
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String className = name.substring(0, dot);
            methodName = name.substring(dot + 1);
            // A dotted name must name a class in PROJECT_STATICS, whose static methods are all
            // open, or be listed whole in STAND_IN_SETUP. So WalleChannelReader.put is allowed,
            // but no other WalleChannelReader method is.
            if (!PROJECT_STATICS.contains(className) && !STAND_IN_SETUP.contains(name)) {
                throw new IllegalArgumentException("a run may not call " + name);
            }
            // Only the named class is searched.
            targets.add(STATICS.get(className));
        } else {
            // A bare name is tried on MainActivity, then on its billing object, then on each class
            // of PROJECT_STATICS in order, and the first method that fits is called.
            targets.add(activity());
            targets.add(activity().getGooglePlayBilling());
            for (String className : PROJECT_STATICS) {
                targets.add(STATICS.get(className));
            }
        }
        for (Object target : targets) {
            // Objects offer all their public methods, inherited ones included, while classes offer
            // only their public static ones.
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && (!(target instanceof Class) || Modifier.isStatic(method.getModifiers()))) {
                    // A method whose argument count does not fit is passed over. Among same-named
                    // methods that fit, the one getMethods lists first is called, and that order
                    // is unspecified.
                    Object[] values = convert(method, args);
                    if (values != null) {
                        // Static methods are invoked with a null receiver.
                        return method.invoke(target instanceof Class ? null : target, values);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no public method " + name + " takes " + args.length + " arguments");
    }

    /** The arguments for the method's parameters, or null when their number does not fit. */
    private Object[] convert(Method method, String[] args) {
        Class<?>[] types = method.getParameterTypes();
        // Injected parameters take no argument from the line: for parameters (Activity, String,
        // int) a line gives two arguments.
        long given = Arrays.stream(types).filter(type -> !injected(type)).count();
        // A varargs method needs at least the count of its other parameters and takes any number
        // beyond that; any other method needs the exact count.
        if (method.isVarArgs() ? args.length < given - 1 : args.length != given) {
            return null;
        }
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (!injected(type)) {
                // A varargs last parameter takes all remaining arguments as a String array, empty
                // when none remain; every other parameter converts the next argument in order.
                values[i] = method.isVarArgs() && i == types.length - 1
                        ? Arrays.copyOfRange(args, next, args.length) : value(args[next++], type);
            } else if (type == PhotoPicker.PickResultHandler.class) {
                values[i] = new PhotoPicker.PickResultHandler() {
                    @Override
                    public void onSuccess(File photoFile) {
                        System.out.println("  picked: onSuccess " + photoFile);
                    }

                    @Override
                    public void onFailure(int resultCode, String errorMsg) {
                        System.out.println("  picked: onFailure " + resultCode + " " + errorMsg);
                    }
                };
            } else {
                // Any other injected parameter, an Activity subtype or Context, gets MainActivity,
                // which is launched if needed.
                values[i] = activity();
            }
        }
        return values;
    }

    /** Parameters that the start fills itself: the activity, and a handler that prints. */
    private static boolean injected(Class<?> type) {
        // Any Activity subtype counts, but among other Context types only Context itself does.
        return Activity.class.isAssignableFrom(type) || type == Context.class || type == PhotoPicker.PickResultHandler.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(String text, Class<?> type) {
        // The word null gives null for object types only, so such a parameter cannot receive the
        // text null itself.
        if (text.equals("null") && !type.isPrimitive()) {
            return null;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == long.class) {
            return Long.parseLong(text);
        } else if (type == float.class) {
            return Float.parseFloat(text);
        } else if (type == boolean.class) {
            // parseBoolean gives true only for true, in any letter case; any other word is false.
            return Boolean.parseBoolean(text);
        } else if (type == int[].class) {
            // A comma list such as 1,2,3 becomes an int array.
            return Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
        } else if (type.isEnum()) {
            // Enums are found by constant name, such as eJPEG.
            return Enum.valueOf((Class<Enum>) type, text);
        } else if (type == Bitmap.class) {
            // A Bitmap is decoded from the file path given.
            return BitmapFactory.decodeFile(text);
        }
        // Every other type receives the text as it stands.
        return text;
    }

    /** Lets the main looper run, closes finished activities and prints what was shown. */
    private void settle() {
        // Runs every task that is due now on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
        // A finished video activity is taken through pause, stop and destroy, as Android does
        // after finish.
        if (video != null && video.get().isFinishing()) {
            video.pause().stop().destroy();
            video = null;
        }
        if (main != null) {
            ShadowActivity shadow = shadowOf(main.get());
            List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
            // Requests for result are gathered first, so that each started intent can be matched
            // to its request code by identity.
            for (ShadowActivity.IntentForResult r = shadow.getNextStartedActivityForResult(); r != null; r = shadow.getNextStartedActivityForResult()) {
                forResults.add(r);
            }
            for (Intent started = shadow.getNextStartedActivity(); started != null; started = shadow.getNextStartedActivity()) {
                // A permission request is kept for grant or deny rather than printed as a started
                // activity.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    permissionRequest = started;
                    System.out.println("  permissions asked for: " + Arrays.toString(started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                } else {
                    String note = "";
                    for (ShadowActivity.IntentForResult r : forResults) {
                        // Only a non-negative request code counts as awaiting a result, and the
                        // last such start becomes the one that answer replies to.
                        if (r.intent == started && r.requestCode >= 0) {
                            awaitingResult = r;
                            note = " for result " + r.requestCode;
                        }
                    }
                    System.out.println("  started: " + started + note);
                }
            }
            // The destroyed check keeps later settles from running a finished MainActivity's
            // lifecycle a second time.
            if (main.get().isFinishing() && !main.get().isDestroyed()) {
                main.pause().stop().destroy();
                System.out.println("  MainActivity finished");
            }
        }
        // Adjust.trackedEvents only grows, so printing from eventsSeen shows each event once.
        for (; eventsSeen < Adjust.trackedEvents.size(); eventsSeen++) {
            System.out.println("  Adjust event: " + Adjust.trackedEvents.get(eventsSeen));
        }
        // Several toasts since the last settle print as one line with the latest text: two toasts
        // in one call raise the count by 2 and show only the second.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog prints when it is new, or when its showing state has changed since it was last
        // printed.
        if (dialog != null && (dialog != dialogSeen || dialog.isShowing() != dialogShowing)) {
            dialogSeen = dialog;
            dialogShowing = dialog.isShowing();
            // Only progress and alert dialogs give a message here; any other dialog prints an
            // empty one.
            CharSequence message = dialog instanceof ProgressDialog ? shadowOf((ProgressDialog) dialog).getMessage()
                    : dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : "";
            System.out.println("  dialog " + (dialogShowing ? "shown: " : "dismissed: ") + message);
        }
    }

    private static String describe(Object result) {
        // Bitmaps print as their size, such as Bitmap 64x64, byte arrays as their length, and
        // anything else through String.valueOf.
        if (result instanceof Bitmap) {
            return "Bitmap " + ((Bitmap) result).getWidth() + "x" + ((Bitmap) result).getHeight();
        } else if (result instanceof byte[]) {
            return ((byte[]) result).length + " bytes";
        }
        return String.valueOf(result);
    }
}
