package bravevex.lonicera.start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import bravevex.lonicera.api.ServerAddress;
import server.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app from LaunchActivity under Robolectric the way a user would. Robolectric is
 * the phone, this class the finger and the task's back stack; the app's own classes do the rest.
 * It starts the backend replacement server on a free port and points the app at it.
 * <pre>mvn -B test -Dtest=StartApp [-Dsteps=file] [-Dpng.dir=dir]</pre>
 * Steps, one a line ('#' starts a comment): tap|longpress &lt;id-name or text&gt;, type &lt;id-name&gt; &lt;text&gt;,
 * pick|longpick &lt;list id-name&gt; &lt;row&gt;, drag &lt;list id-name&gt; &lt;row&gt; &lt;to row&gt;, pull &lt;view&gt;, back, wait [ms], print, png &lt;file&gt;, start (the launcher
 * icon again, once the app has closed), sleep &lt;ms&gt; (wall-clock time passes, e.g. for the passcode lock
 * time), code &lt;id-name&gt; &lt;email&gt; (types the check code the server last "mailed" to that e-mail),
 * enter &lt;id-name&gt; (the keyboard's action key), allow (grants the permissions last asked for), cat &lt;folder or file under
 * the shared storage root&gt;, put &lt;host file&gt; &lt;path in the emulated storage&gt; (what the gallery,
 * through {@link MediaStoreStandIn}, then shows), deny (refuses them), service &lt;class name&gt; (runs the service the app
 * started last under that simple name), home (the home button; start brings the app back),
 * touch &lt;id-name&gt; &lt;x&gt; &lt;y&gt; (a finger's down and up x, y dp inside the view, e.g. on a day of a calendar
 * that draws its own), notification &lt;n&gt; (opens the notification printed as n, as tapping it does),
 * widget &lt;provider simple name&gt; (the launcher places that widget of the app), shortcuts (lists the app's
 * launcher shortcuts), shortcut &lt;n&gt; (starts the n-th as the launcher does). While the home screen shows,
 * print, tap and png work on its widgets.
 * An id-name with #n (add_iv#3) is the n-th view of that id on the screen; a tap by text takes an editable field
 * only where nothing else shows the text.
 * After each step it prints the screen: the activity, its visible text, an open dialog or popup, toasts, and each
 * new notification. As the phone does, it gives the top screen window focus once resumed and takes it before a
 * pause, ends back on an activity in its own finish(), recreates a screen on recreate(), answers an intent for
 * another app started for a result with RESULT_CANCELED (the person comes back), shows a permission request as
 * the system's dialog that allow or deny answers through the activity's dispatch path, and lets alarms that fall
 * due go off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {StartApp.PhoneActivity.class, StartApp.PhoneWidgets.class})
public class StartApp {

    private static final String LAUNCHER = "bravevex.lonicera.activity.launch.LaunchActivity";
    private static final int CREATED = 0, RESUMED = 1, PAUSED = 2, STOPPED = 3;

    private static BackendServer server;
    /** The run going on, for the phone's part in {@link PhoneActivity}. */
    private static StartApp phone;

    /**
     * What the phone's system does for an activity where Robolectric's own shadow falls short: the back key
     * ends in the activity's own finish() (an override included), and recreate() recreates the screen.
     */
    @Implements(Activity.class)
    public static class PhoneActivity extends ShadowActivity {
        @Implementation
        @Override
        protected void onBackPressed() {
            realActivity.finish();
        }

        @Implementation
        @Override
        protected void recreate() {
            if (phone == null || !phone.recreate(realActivity)) {
                super.recreate();
            }
        }
    }

    /**
     * The phone's one widget service: the AppWidgetManager of any of the app's contexts (one made for its
     * language too) reaches the widgets the launcher placed, where Robolectric gives each manager its own.
     */
    @Implements(AppWidgetManager.class)
    public static class PhoneWidgets extends ShadowAppWidgetManager {
        private static PhoneWidgets service() {
            return Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        }

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            if (service() == this) {
                super.updateAppWidget(appWidgetId, views);
            } else {
                service().updateAppWidget(appWidgetId, views);
            }
        }

        @Implementation
        @Override
        protected int[] getAppWidgetIds(ComponentName provider) {
            return service() == this ? super.getAppWidgetIds(provider) : service().getAppWidgetIds(provider);
        }

        @Implementation
        @Override
        protected Bundle getAppWidgetOptions(int appWidgetId) {
            return service() == this ? super.getAppWidgetOptions(appWidgetId) : service().getAppWidgetOptions(appWidgetId);
        }
    }

    /** One activity of the back stack and the request that opened it. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        int state = CREATED;
        /** Whether its window has the focus. */
        boolean focused;

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private final Set<Thread> ownThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private Application app;
    private volatile Throwable crash;
    private int toastsSeen;
    private long lastPress;
    private boolean starting;
    /** The services the app started, for the service step. */
    private final List<Intent> services = new ArrayList<>();
    /** The system's permission dialog that is open: the request's intent and the screen that asked. */
    private Intent permissionRequest;
    private Screen permissionAsker;
    /** The notifications the app showed, in the order they came (printed as 1, 2, ...). */
    private final List<StatusBarNotification> notifications = new ArrayList<>();
    private int notificationsSeen;
    /** The screens whose activity asked to be recreated. */
    private final List<Screen> recreating = new ArrayList<>();
    /** The widgets placed on the home screen, by id in placing order, and the last id the launcher took. */
    private final List<Integer> widgets = new ArrayList<>();
    private int widgetId;
    /** The configure screen the launcher opened for a widget it places, for its result. */
    private Screen configuring;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer("127.0.0.1", 0);
        server.start();
        System.setProperty(ServerAddress.PROPERTY, server.getHost() + ":" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(ServerAddress.PROPERTY);
        server.stop();
    }

    @Test
    public void start() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        phone = this;
        MediaStoreStandIn.register();
        // frames come one display interval apart as on a phone, not at once (a view that asks for
        // the next frame from within a frame would otherwise never let the clock move)
        ShadowChoreographer.setPaused(true);
        // each frame is drawn and view animations run in the drawing, as on the phone's display
        ShadowView.setUseRealDrawTraversals(true);
        ShadowView.setUseRealViewAnimations(true);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            crash = e;
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
        try {
            String steps = System.getProperty("steps");
            run("start");
            if (steps != null && !steps.isEmpty()) {
                for (String line : Files.readAllLines(new File(steps).toPath())) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        run(line);
                    }
                }
            } else {
                assertNotNull("no activity is showing", top());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            phone = null;
        }
    }

    /** Runs one step, lets the app settle and prints the screen; a throw stops the run. */
    private void run(String line) throws Throwable {
        System.out.println("\n>> " + line);
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        try {
            if (stack.size() > 0) {
                // the person reads the screen before acting: the app's clock moves on
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                follow();
            }
            step(words[0], arg);
            checkCrash();
            watchNotifications();
            print();
            printToasts();
            printNotifications();
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            throw new AssertionError("step failed: " + line, e);
        }
    }

    private void step(String command, String arg) throws Exception {
        switch (command) {
            case "start":
                if (stack.isEmpty()) {
                    open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setClassName(app.getPackageName(), LAUNCHER), -1);
                    // the app hands on by itself (a splash screen): each screen it shows on the way is printed
                    starting = true;
                    try {
                        settle(5000);
                    } finally {
                        starting = false;
                    }
                    return;
                } else if (stack.get(stack.size() - 1).state == STOPPED) {
                    System.out.println("-- the app comes back");
                    resume(stack.get(stack.size() - 1));
                } else {
                    System.out.println("-- the app is open already");
                    return;
                }
                break;
            case "home": {
                // the home button: the app goes to the background, its screen stopped
                Screen screen = stack.get(stack.size() - 1);
                pause(screen);
                screen.controller.stop();
                screen.state = STOPPED;
                break;
            }
            case "tap":
            case "longpress": {
                boolean widget = home();
                pace();
                press(find(arg), command.equals("longpress"));
                if (widget) {
                    // the launcher sent the widget's pending intent
                    openSent();
                }
                break;
            }
            case "type": {
                String[] parts = arg.split("\\s+", 2);
                View field = find(parts[0]);
                if (!(field instanceof EditText)) {
                    throw new IllegalStateException(parts[0] + " is no text field: " + field);
                }
                field.requestFocus();
                ((EditText) field).setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            case "code":
                step("type", arg.split("\\s+")[0] + " " + server.getVerifyCode(arg.split("\\s+")[1]));
                return;
            case "sleep": // the alarms that fall due meanwhile go off in the settling after it
                Thread.sleep(Long.parseLong(arg));
                break;
            case "put": { // a host file copied into the emulated storage, e.g. "put photo.jpg DCIM/Camera/p1.jpg"
                String[] parts = arg.split("\\s+", 2);
                File target = new File(android.os.Environment.getExternalStorageDirectory(), parts[1]);
                target.getParentFile().mkdirs();
                Files.copy(new File(parts[0]).toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                System.out.println("-- put " + target);
                return;
            }
            case "enter": { // the keyboard's action key (search, done) on a text field
                EditText field = (EditText) find(arg);
                field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "cat": { // a folder's names or a file's text, under the shared storage root
                File file = new File(android.os.Environment.getExternalStorageDirectory(), arg);
                String[] names = file.list();
                System.out.println(names != null ? "-- " + file + ": " + String.join(", ", names)
                        : "-- " + file + ":\n" + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                return;
            }
            case "allow": // the system's permission dialog: the request granted
            case "deny": { // or refused
                if (permissionRequest == null) {
                    throw new IllegalStateException("no permission dialog is open");
                }
                String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                if (command.equals("allow")) {
                    shadowOf(app).grantPermissions(names);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                answerPermissions(new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            }
            case "pick":
            case "longpick": {
                String[] parts = arg.split("\\s+");
                pace();
                pick(find(parts[0]), Integer.parseInt(parts[1]), command.equals("longpick"));
                break;
            }
            case "drag": {
                String[] parts = arg.split("\\s+");
                pace();
                drag(find(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                break;
            }
            case "pull":
                pace();
                pull(find(arg));
                break;
            case "touch": {
                String[] parts = arg.split("\\s+");
                pace();
                touchAt(find(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
                break;
            }
            case "notification":
                openNotification(Integer.parseInt(arg));
                break;
            case "back": {
                if (permissionRequest != null) {
                    // the permission dialog closes unanswered: the request comes back empty
                    System.out.println("-- the permission dialog closes");
                    answerPermissions(null);
                    break;
                }
                Object window = windows().get(0);
                if (window instanceof Dialog) {
                    ((Dialog) window).onBackPressed();
                } else if (window instanceof PopupWindow) {
                    ((PopupWindow) window).dismiss();
                } else {
                    ((Activity) window).onBackPressed();
                }
                break;
            }
            case "wait":
                settle(arg.isEmpty() ? 2000 : Long.parseLong(arg));
                return;
            case "service": {
                // the phone runs the service the app started last under that name
                Intent intent = null;
                for (Intent started : services) {
                    if (started.getComponent() != null && started.getComponent().getClassName().endsWith("." + arg)) {
                        intent = started;
                    }
                }
                if (intent == null) {
                    throw new IllegalStateException("the app started no service " + arg);
                }
                services.remove(intent);
                System.out.println("-- runs " + intent.getComponent().getClassName());
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
                break;
            }
            case "widget":
                if (!home()) {
                    step("home", "");
                }
                placeWidget(arg);
                break;
            case "shortcuts": {
                List<ShortcutInfo> shortcuts = shortcuts();
                int longPress = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size();
                for (int i = 0; i < shortcuts.size(); i++) {
                    System.out.println("-- shortcut " + (i + 1) + ": " + shortcuts.get(i).getShortLabel()
                            + (i < longPress ? " (long press)" : " (pinned)"));
                }
                return;
            }
            case "shortcut": {
                // the launcher starts its intents in a new task
                ShortcutInfo shortcut = shortcuts().get(Integer.parseInt(arg) - 1);
                System.out.println("-- starts shortcut " + arg + ": " + shortcut.getShortLabel());
                for (Intent intent : shortcut.getIntents()) {
                    open(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
                }
                break;
            }
            case "print":
                return;
            case "png":
                png(arg);
                return;
            default:
                throw new IllegalArgumentException("unknown step: " + command);
        }
        settle(500);
    }

    /**
     * The permission dialog closes with its answer (null: unanswered), which reaches the screen that asked
     * as the dialog's result, through the activity's dispatch path; that screen resumes.
     */
    private void answerPermissions(Intent answer) {
        Screen asker = permissionAsker;
        Intent request = permissionRequest;
        permissionRequest = null;
        permissionAsker = null;
        if (stack.contains(asker)) {
            shadowOf(asker.activity()).receiveResult(request, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            if (asker == stack.get(stack.size() - 1) && asker.state == PAUSED) {
                resume(asker);
            }
        }
    }

    /** A finger presses no faster than a person does (the app throttles clicks by the real clock). */
    private void pace() throws InterruptedException {
        long gap = lastPress + 600 - System.currentTimeMillis();
        if (gap > 0) {
            Thread.sleep(gap);
        }
        lastPress = System.currentTimeMillis();
    }

    // ---- the back stack ----

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /**
     * Lets time pass (the app's clock along with the real one) until the app is quiet or ms have
     * passed, following each activity it starts or finishes.
     */
    private void settle(long ms) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + ms * 1000000;
        int quiet = 0;
        do {
            // a notification that shows only a moment (while a service runs) is seen too
            watchNotifications();
            ring();
            Thread.sleep(25);
            main.idleFor(Duration.ofMillis(25));
            if (top() != null) {
                // the screen draws a frame: scrolls in progress (a pager turning a page) move on
                scroll(top().getWindow().getDecorView());
            }
            checkCrash();
            quiet = follow() || busy() || !recreating.isEmpty() ? 0 : quiet + 1;
            recreatePending();
            focus();
        } while (quiet < 4 && System.nanoTime() < end);
    }

    /**
     * The window focus, as the phone gives it: the top screen has it once resumed and shown (its window
     * laid out), the others not.
     */
    private void focus() {
        for (Screen screen : stack) {
            boolean top = screen == stack.get(stack.size() - 1) && screen.state == RESUMED
                    && permissionRequest == null;
            if (top && !screen.focused && screen.activity().getWindow().getDecorView().getViewRootImpl() != null) {
                screen.focused = true;
                screen.controller.windowFocusChanged(true);
            } else if (!top && screen.focused) {
                blur(screen);
            }
        }
    }

    private static void blur(Screen screen) {
        if (screen.focused) {
            screen.focused = false;
            screen.controller.windowFocusChanged(false);
        }
    }

    /** A screen loses the focus, then pauses. */
    private static void pause(Screen screen) {
        blur(screen);
        if (screen.state == RESUMED) {
            screen.controller.pause();
            screen.state = PAUSED;
        }
    }

    /**
     * An activity asks to be recreated (its configuration changed): the phone does it once the main
     * thread is free, on the same place of the stack. False if the activity is on none.
     */
    private boolean recreate(Activity activity) {
        for (Screen screen : stack) {
            if (screen.activity() == activity) {
                if (!recreating.contains(screen)) {
                    recreating.add(screen);
                }
                return true;
            }
        }
        return false;
    }

    private void recreatePending() {
        while (!recreating.isEmpty()) {
            Screen screen = recreating.remove(0);
            if (!stack.contains(screen) || screen.activity().isFinishing()) {
                continue;
            }
            System.out.println("-- recreates " + screen.activity().getClass().getName());
            // the controller gives the new window the focus at once, so its first frame must come
            // there and then: meanwhile frames come as soon as asked for, one asked for before first
            ShadowChoreographer.setPaused(false);
            try {
                shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay().plusMillis(1));
                screen.controller.recreate();
            } finally {
                ShadowChoreographer.setPaused(true);
            }
            screen.focused = true;
            if (screen != stack.get(stack.size() - 1) || screen.state != RESUMED) {
                blur(screen);
            }
        }
    }

    /** The phone's alarm clock: each alarm of the app that has fallen due goes off. */
    private void ring() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                System.out.println("-- alarm goes off: "
                        + (alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : alarm.onAlarmListener));
                alarms.fireAlarm(alarm);
            }
        }
    }

    private static void scroll(View view) {
        view.computeScroll();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scroll(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Busy: the main looper has work due, or a thread the app started is running or timed-waiting. */
    private boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!ownThreads.contains(thread) && !thread.isDaemon() && thread.getState() != Thread.State.WAITING) {
                return true;
            }
        }
        return false;
    }

    private void checkCrash() {
        Throwable e = crash;
        crash = null;
        if (e != null) {
            throw new AssertionError("uncaught exception in a background thread", e);
        }
    }

    /** Hands on started services and activities and closes finished activities; true if any. */
    private boolean follow() throws Exception {
        boolean changed = false;
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("-- service started: " + service);
            services.add(service);
        }
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()) && !stack.isEmpty()) {
                // the system's permission dialog opens over the screen that asked, which pauses
                permissionRequest = next.intent;
                permissionAsker = stack.get(stack.size() - 1);
                pause(permissionAsker);
                System.out.println("-- permission dialog (allow or deny): "
                        + str(next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                continue;
            }
            if (starting && stack.size() > 0 && stack.get(stack.size() - 1).state == RESUMED) {
                print();
            }
            open(next.intent, next.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity().isFinishing()) {
                close(i);
                changed = true;
            }
        }
        return changed;
    }

    /** Opens the activity an intent names, as the task would (clear-task, clear-top, single-top). */
    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        Class<? extends Activity> type = null;
        try {
            type = component == null ? null : (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            // an activity outside the app
        }
        if (type == null && Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // the phone's chooser: what it offers to hand on, to apps outside this one
            Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("-- chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for " + target.getAction()
                    + (target.getData() == null ? "" : " " + target.getDataString()) + (target.getType() == null ? "" : " " + target.getType())
                    + (target.getExtras() == null ? "" : " " + target.getExtras().keySet().stream()
                    .map(key -> key + "=" + str(target.getExtras().get(key))).collect(Collectors.toList())));
            comeBack(intent, requestCode);
            return;
        }
        if (type == null) {
            System.out.println("-- not followed (no activity of the app handles it): " + intent);
            comeBack(intent, requestCode);
            return;
        }
        int flags = intent.getFlags();
        int mode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            mode = app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode;
        } catch (Exception e) {
            // not declared: standard
        }
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode != ActivityInfo.LAUNCH_MULTIPLE;
        int found = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).activity().getClass() == type) {
                found = i;
            }
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.get(stack.size() - 1));
            }
        } else if (found >= 0 && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode >= ActivityInfo.LAUNCH_SINGLE_TASK)) {
            while (stack.size() > found + 1) {
                destroy(stack.get(stack.size() - 1));
            }
            if (!singleTop) {
                destroy(stack.get(found));
            }
        }
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (singleTop && top != null && top.activity().getClass() == type) {
            System.out.println("-- new intent to " + type.getName());
            pause(top);
            top.controller.newIntent(intent);
            resume(top);
            return;
        }
        if (top != null) {
            pause(top);
        }
        System.out.println("-- opens " + type.getName() + (requestCode >= 0 ? " (request " + requestCode + ")" : ""));
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(type, intent);
        stack.add(screen);
        screen.controller.create();
        if (!screen.activity().isFinishing()) {
            screen.controller.start().postCreate(null).resume().visible();
            screen.state = RESUMED;
        }
        if (top != null && top.state == PAUSED) {
            top.controller.stop();
            top.state = STOPPED;
        }
    }

    /**
     * Another app opened for a result covers the screen that asked; the person comes back from it without
     * an answer (RESULT_CANCELED, no data), as pressing back there does.
     */
    private void comeBack(Intent intent, int requestCode) {
        Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (requestCode < 0 || caller == null) {
            return;
        }
        pause(caller);
        if (caller.state == PAUSED) {
            caller.controller.stop();
            caller.state = STOPPED;
        }
        if (caller.state == STOPPED) {
            caller.controller.restart();
            caller.state = PAUSED;
        }
        System.out.println("-- back from the other app: result " + Activity.RESULT_CANCELED + " to request " + requestCode);
        shadowOf(caller.activity()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        resume(caller);
    }

    private static String str(Object value) {
        return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value).replace('\n', ' ');
    }

    /**
     * A finished activity leaves the stack; the one under it gets the result and comes back (a widget's configure
     * screen gives it to the launcher).
     */
    private void close(int index) throws Exception {
        Screen screen = stack.get(index);
        ShadowActivity finished = shadowOf(screen.activity());
        if (screen == configuring) {
            // the launcher started it for its result: the home screen shows again
            configuring = null;
            widgetResult(screen.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), finished.getResultCode());
        } else if (index == stack.size() - 1 && index > 0 && stack.get(index - 1).state != CREATED
                && !stack.get(index - 1).activity().isFinishing()) {
            pause(screen);
            Screen caller = stack.get(index - 1);
            if (caller.state == STOPPED) {
                caller.controller.restart();
                caller.state = PAUSED;
            }
            if (screen.requestCode >= 0) {
                System.out.println("-- result " + finished.getResultCode() + " to request " + screen.requestCode);
                shadowOf(caller.activity()).receiveResult(screen.intent, finished.getResultCode(), finished.getResultIntent());
            }
            resume(caller);
        }
        destroy(screen);
    }

    private void resume(Screen screen) {
        if (screen.state == STOPPED) {
            screen.controller.restart();
        }
        screen.controller.resume();
        screen.state = RESUMED;
    }

    private void destroy(Screen screen) {
        System.out.println("-- closes " + screen.activity().getClass().getName());
        pause(screen);
        if (screen.state == PAUSED) {
            screen.controller.stop();
        }
        screen.controller.destroy();
        stack.remove(screen);
    }

    // ---- the launcher ----

    /** Whether the launcher's home screen shows: the app has closed or is in the background. */
    private boolean home() {
        return stack.isEmpty() || stack.get(stack.size() - 1).state == STOPPED;
    }

    /**
     * Places a widget of the provider of that simple name as the launcher finds it in the manifest (an
     * APPWIDGET_UPDATE receiver with its provider XML): a new id bound to it at the launcher's size, the
     * service's update to the provider, then the configure screen the XML names, for its result.
     */
    private void placeWidget(String name) throws Exception {
        PackageManager pm = app.getPackageManager();
        for (ResolveInfo receiver : pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = receiver.activityInfo.name.endsWith("." + name)
                    ? receiver.activityInfo.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) : null;
            if (xml == null) {
                continue;
            }
            while (xml.next() != XmlResourceParser.START_TAG) {
                // to the appwidget-provider element
            }
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app, receiver.activityInfo.name);
            String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
            info.configure = configure == null ? null : new ComponentName(app, configure);
            TypedArray sizes = app.getResources().obtainAttributes(xml, new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
            // the launcher gives it whole cells of a four-column grid
            float density = app.getResources().getDisplayMetrics().density, cell = app.getResources().getDisplayMetrics().widthPixels / 4f;
            info.minWidth = (int) (Math.min(4, Math.ceil(sizes.getDimensionPixelSize(0, 0) / cell)) * cell);
            info.minHeight = sizes.getDimensionPixelSize(1, 0);
            sizes.recycle();
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            boolean first = manager.getAppWidgetIds(info.provider).length == 0;
            int id = ++widgetId;
            shadowOf(manager).addBoundWidget(id, info);
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (int) (info.minWidth / density));
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (int) (info.minWidth / density));
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (int) (info.minHeight / density));
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, (int) (info.minHeight / density));
            manager.updateAppWidgetOptions(id, options);
            System.out.println("-- widget " + id + ": " + name + " bound");
            if (first) {
                toProvider(info.provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED, id);
            }
            toProvider(info.provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
            if (info.configure == null) {
                widgetResult(id, Activity.RESULT_OK);
                return;
            }
            open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), -1);
            configuring = stack.get(stack.size() - 1);
            return;
        }
        throw new IllegalStateException("the manifest joins no widget provider " + name);
    }

    /** The widget stays on the home screen on RESULT_OK of its configure screen, else the launcher deletes its id. */
    private void widgetResult(int id, int resultCode) throws Exception {
        if (resultCode == Activity.RESULT_OK) {
            widgets.add(id);
            System.out.println("-- widget " + id + " placed on the home screen");
            return;
        }
        System.out.println("-- widget " + id + " not placed (result " + resultCode + "): its id is deleted");
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ComponentName provider = manager.getAppWidgetInfo(id).provider;
        toProvider(provider, AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(manager), "widgetInfos").remove(id);
        if (manager.getAppWidgetIds(provider).length == 0) {
            toProvider(provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED, id);
        }
    }

    /** The widget service's broadcast to a provider, delivered as the phone does: to a new receiver, on the main thread. */
    private void toProvider(ComponentName provider, String action, int id) throws Exception {
        ((BroadcastReceiver) Class.forName(provider.getClassName()).getDeclaredConstructor().newInstance()).onReceive(app,
                new Intent(action).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    }

    /** The home screen as the launcher lays it out: the placed widgets one under another, each at its width. */
    private ViewGroup homeScreen() {
        LinearLayout home = new LinearLayout(app);
        home.setOrientation(LinearLayout.VERTICAL);
        home.setBackgroundColor(0xff455a64);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        for (int id : widgets) {
            View widget = shadowOf(manager).getViewFor(id);
            if (widget.getParent() != null) {
                ((ViewGroup) widget.getParent()).removeView(widget);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(manager.getAppWidgetInfo(id).minWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int gap = (int) (16 * app.getResources().getDisplayMetrics().density);
            params.setMargins(gap, gap, gap, 0);
            home.addView(widget, params);
        }
        android.util.DisplayMetrics screen = app.getResources().getDisplayMetrics();
        home.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        home.layout(0, 0, screen.widthPixels, screen.heightPixels);
        return home;
    }

    /** The app's shortcuts on the launcher: the long-press ones by rank, then those pinned to the home screen. */
    private List<ShortcutInfo> shortcuts() {
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> shortcuts = new ArrayList<>(manager.getDynamicShortcuts());
        shortcuts.sort(Comparator.comparingInt(ShortcutInfo::getRank));
        shortcuts.addAll(manager.getPinnedShortcuts());
        return shortcuts;
    }

    // ---- windows and views ----

    private static Context owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** The top activity's windows, top-most first: a popup, open dialogs, then the activity. */
    private List<Object> windows() {
        Activity activity = top();
        if (activity == null) {
            throw new IllegalStateException("no activity is showing");
        }
        List<Object> windows = new ArrayList<>();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && owner(popup.getContentView().getContext()) == activity) {
            windows.add(popup);
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && owner(dialog.getContext()) == activity && !windows.contains(dialog)) {
                windows.add(dialog);
            }
        }
        windows.add(activity);
        return windows;
    }

    /** What shows: the home screen while it does, else the top activity's windows. */
    private List<Object> showing() {
        return home() ? Collections.singletonList(homeScreen()) : windows();
    }

    private static View root(Object window) {
        if (window instanceof View) {
            return (View) window;
        }
        if (window instanceof Dialog) {
            return ((Dialog) window).getWindow().getDecorView();
        }
        if (window instanceof PopupWindow) {
            return ((PopupWindow) window).getContentView().getRootView();
        }
        return ((Activity) window).getWindow().getDecorView();
    }

    /** The views a user can see in a window, in drawing order (pages beside the screen left out). */
    private static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        shown(root, root, views);
        return views;
    }

    private static void shown(View view, View root, List<View> views) {
        RectF at = drawn(view);
        if (view.getVisibility() != View.VISIBLE || at.left >= root.getWidth() && root.getWidth() > 0
                || at.right <= 0 && view.getWidth() > 0) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), root, views);
            }
        }
    }

    /** Where a view is drawn in its window, its own and its parents' turns and shifts applied. */
    private static RectF drawn(View view) {
        float[] corners = {0, 0, view.getWidth(), 0, 0, view.getHeight(), view.getWidth(), view.getHeight()};
        toWindow(view, corners);
        RectF bounds = new RectF(corners[0], corners[1], corners[0], corners[1]);
        for (int i = 2; i < corners.length; i += 2) {
            bounds.union(corners[i], corners[i + 1]);
        }
        return bounds;
    }

    /** Points inside a view (x, y pairs) moved to where they are drawn in its window. */
    private static void toWindow(View view, float[] points) {
        for (View at = view; at != null; ) {
            at.getMatrix().mapPoints(points);
            ViewParent parent = at.getParent();
            float dx = at.getLeft() - (parent instanceof View ? ((View) parent).getScrollX() : 0);
            float dy = at.getTop() - (parent instanceof View ? ((View) parent).getScrollY() : 0);
            for (int i = 0; i < points.length; i += 2) {
                points[i] += dx;
                points[i + 1] += dy;
            }
            at = parent instanceof View ? (View) parent : null;
        }
    }

    private String name(int id) {
        try {
            // NO_ID and ids below 0x01000000 (0: none) are no resources; asking for them logs a warning
            return id == View.NO_ID || (id >>> 24) == 0 ? null : app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** What a user reads on a view: its text, an empty field's [hint], a description or @icon. */
    private String label(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() == 0 && (view instanceof EditText || text.getHint() != null)) {
                return "[" + (text.getHint() == null ? "" : text.getHint()) + "]";
            }
            return text.getText().toString();
        }
        if (view.getContentDescription() != null) {
            return view.getContentDescription().toString();
        }
        // a clickable image, or the image of a clickable frame around it (a title bar button with a dot)
        if (view instanceof ImageView && (view.isClickable()
                || view.getParent() instanceof FrameLayout && ((View) view.getParent()).isClickable())) {
            String icon = name(ReflectionHelpers.<Integer>getField(view, "mResource"));
            return icon == null ? "" : "@" + icon;
        }
        return "";
    }

    /**
     * A view by id name (the app's package, then android; name#n: the n-th view of that id), else by exact
     * then contained text.
     */
    private View find(String spec) {
        List<List<View>> windows = new ArrayList<>();
        for (Object window : showing()) {
            windows.add(views(root(window)));
        }
        String idName = spec;
        int nth = 1;
        if (spec.matches(".+#[0-9]+")) {
            idName = spec.substring(0, spec.lastIndexOf('#'));
            nth = Integer.parseInt(spec.substring(spec.lastIndexOf('#') + 1));
        }
        for (String pkg : new String[] {app.getPackageName(), "android"}) {
            int id = app.getResources().getIdentifier(idName, "id", pkg);
            int count = 0;
            for (List<View> views : windows) {
                for (View view : views) {
                    if (id != 0 && view.getId() == id && ++count == nth) {
                        return view;
                    }
                }
            }
            if (count > 0) {
                throw new IllegalStateException("only " + count + " views " + idName + " are shown");
            }
        }
        // by text: a view that takes a tap before one that only shows the same text (a title); a field
        // that shows the text typed into it only when nothing else shows it
        for (int pass = 0; pass < 8; pass++) {
            for (List<View> views : windows) {
                for (View view : views) {
                    String label = label(view);
                    if ((pass % 2 == 0 ? label.equals(spec) : label.toLowerCase().contains(spec.toLowerCase()))
                            && (pass % 4 >= 2 || pressable(view)) && editable(view) == pass >= 4) {
                        return view;
                    }
                }
            }
        }
        throw new IllegalStateException("no view shows " + spec);
    }

    private static boolean editable(View view) {
        return view instanceof EditText && view.isFocusable() && view.onCheckIsTextEditor();
    }

    private static boolean pressable(View view) {
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.isClickable() || target.isLongClickable() || target.getParent() instanceof AdapterView) {
                return true;
            }
        }
        return false;
    }

    /** Taps (or long-presses) a view, or its nearest clickable ancestor, or its list row. */
    private static void press(View view, boolean longPress) {
        for (View target = view; target != null; ) {
            if (!target.isEnabled()) {
                System.out.println("-- disabled: " + target);
                return;
            }
            if (longPress ? target.isLongClickable() : target.isClickable()) {
                if (longPress) {
                    target.performLongClick();
                } else {
                    target.performClick();
                }
                return;
            }
            ViewParent parent = target.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                pressRow(list, target, list.getPositionForView(target), longPress);
                return;
            }
            target = parent instanceof View ? (View) parent : null;
        }
        System.out.println("-- nothing to tap at " + view);
    }

    private static void pressRow(AdapterView<?> list, View row, int position, boolean longPress) {
        View inner = listening(row, longPress);
        if (longPress ? row.isLongClickable() : row.isClickable()) {
            // a row with its own listener takes the touch before the list does
            if (longPress) {
                row.performLongClick();
            } else {
                row.performClick();
            }
        } else if (!longPress && (list.getOnItemClickListener() != null || inner == null)) {
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else if (longPress && list.getOnItemLongClickListener() != null) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        } else if (inner != null) {
            // only a view inside the row listens: the finger lands on it
            press(inner, longPress);
        }
    }

    /** The first view inside a row that takes a tap (or a long press) itself, or null. */
    private static View listening(View row, boolean longPress) {
        for (View view : views(row)) {
            if (view != row && (longPress ? view.isLongClickable() : view.isClickable())) {
                return view;
            }
        }
        return null;
    }

    private static void pick(View view, int position, boolean longPress) {
        if (view instanceof AdapterView) {
            ((AdapterView<?>) view).setSelection(position);
        } else if (view instanceof RecyclerView) {
            ((RecyclerView) view).scrollToPosition(position);
        } else {
            throw new IllegalStateException("not a list: " + view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            pressRow(list, row != null ? row : list.getAdapter().getView(position, null, list), position, longPress);
            return;
        }
        RecyclerView.ViewHolder holder = ((RecyclerView) view).findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new IllegalStateException("no row " + position + " in " + view);
        }
        View row = holder.itemView, inner = listening(row, longPress);
        if (!(longPress ? row.isLongClickable() : row.isClickable()) && inner != null) {
            // only a view inside the row listens: the finger lands on it
            row = inner;
        }
        press(row, longPress);
    }

    private static View row(View list, int position) {
        View row = list instanceof RecyclerView
                ? ((RecyclerView) list).getLayoutManager().findViewByPosition(position)
                : list instanceof AdapterView ? ((AdapterView<?>) list).getChildAt(position - ((AdapterView<?>) list).getFirstVisiblePosition()) : null;
        if (row == null) {
            throw new IllegalStateException("no row " + position + " shown in " + list);
        }
        return row;
    }

    /**
     * A finger holds a list row by its handle (a view inside it that listens to touches itself), else by
     * its first text until the long press, carries it just past the far edge of another row's place and
     * lets go.
     */
    private void drag(View list, int from, int to) throws Exception {
        View root = list.getRootView();
        View held = row(list, from), target = row(list, to);
        View grip = held, text = null;
        for (View view : views(held)) {
            Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
            if (view != held && listeners != null && ReflectionHelpers.getField(listeners, "mOnTouchListener") != null) {
                grip = view;
                break;
            }
            if (text == null && view instanceof TextView && ((TextView) view).length() > 0) {
                text = view;
            }
        }
        boolean handle = grip != held;
        if (!handle && text != null) {
            grip = text;
        }
        int[] a = new int[2], b = new int[2], g = new int[2];
        held.getLocationInWindow(a);
        target.getLocationInWindow(b);
        grip.getLocationInWindow(g);
        float x = g[0] + grip.getWidth() / 2f, y0 = g[1] + grip.getHeight() / 2f;
        float dy = to < from ? b[1] - a[1] - 2 : b[1] + target.getHeight() - a[1] - held.getHeight() + 2;
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, y0);
        // a handle takes the row at once; elsewhere the row is held until the long press
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(handle ? 100 : ViewConfiguration.getLongPressTimeout() + 200));
        for (int i = 1; i <= 25; i++) {
            touch(root, down, MotionEvent.ACTION_MOVE, x, y0 + dy * Math.min(i, 20) / 20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        touch(root, down, MotionEvent.ACTION_UP, x, y0 + dy);
    }

    /** A finger pulls down from the top of a view by a third of the screen (pull to refresh). */
    private void pull(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + 10, dy = view.getRootView().getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        touch(view.getRootView(), down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(view.getRootView(), down, MotionEvent.ACTION_MOVE, x, y + dy * i / 20);
        }
        touch(view.getRootView(), down, MotionEvent.ACTION_UP, x, y + dy);
    }

    /** A finger's down and up at x, y dp inside a view (a view that draws its own content, e.g. a calendar). */
    private void touchAt(View view, float x, float y) {
        float density = view.getResources().getDisplayMetrics().density;
        float[] at = {x * density, y * density};
        toWindow(view, at);
        long down = SystemClock.uptimeMillis();
        touch(view.getRootView(), down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(view.getRootView(), down, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    private static void touch(View root, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    // ---- output ----

    private void print() {
        if (home()) {
            // each placed widget as the launcher shows it
            System.out.println(top() == null ? "== no activity: the app has closed" : "== home screen");
            ViewGroup home = homeScreen();
            for (int i = 0; i < widgets.size(); i++) {
                System.out.println("-- widget " + widgets.get(i) + ": " + AppWidgetManager.getInstance(app)
                        .getAppWidgetInfo(widgets.get(i)).provider.getClassName().replaceAll(".*\\.", ""));
                printViews(home.getChildAt(i));
            }
            return;
        }
        List<Object> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            Object window = windows.get(i);
            System.out.println((i == windows.size() - 1 ? "== " : window instanceof Dialog ? "-- dialog " : "-- popup ")
                    + window.getClass().getName());
            printViews(root(window));
        }
    }

    /** The visible text of the views under a root, by view id. */
    private void printViews(View root) {
        for (View view : views(root)) {
            String line = label(view);
            String id = name(view.getId());
            if (line.isEmpty() && view.isClickable() && id != null) {
                line = "<" + view.getClass().getSimpleName() + ">";
            }
            if (view instanceof CompoundButton) {
                line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + line;
            }
            ViewParent parent = view.getParent();
            if (parent instanceof AdapterView) {
                System.out.println("  row " + ((AdapterView<?>) parent).getPositionForView(view) + ":");
            } else if (parent instanceof RecyclerView) {
                System.out.println("  row " + ((RecyclerView) parent).getChildAdapterPosition(view) + ":");
            }
            if (!line.isEmpty()) {
                System.out.println("  " + line.replace('\n', ' ') + (id == null ? "" : "  #" + id));
            }
        }
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast toast = toasts.get(toastsSeen);
            Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            if (text == null && toast.getView() != null) {
                StringBuilder joined = new StringBuilder();
                for (View view : views(toast.getView())) {
                    joined.append(view instanceof TextView ? label(view) + " " : "");
                }
                text = joined.toString().trim();
            }
            System.out.println("-- toast: " + text);
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Notes each notification the app shows: a new one, or one shown again with another text. */
    private void watchNotifications() {
        for (StatusBarNotification shown : notificationManager().getActiveNotifications()) {
            StatusBarNotification last = null;
            for (StatusBarNotification seen : notifications) {
                last = sameSlot(seen, shown) ? seen : last;
            }
            if (last == null || !text(last).equals(text(shown))) {
                notifications.add(shown);
            }
        }
    }

    private static boolean sameSlot(StatusBarNotification a, StatusBarNotification b) {
        return a.getId() == b.getId() && Objects.equals(a.getTag(), b.getTag());
    }

    private static String text(StatusBarNotification shown) {
        android.os.Bundle extras = shown.getNotification().extras;
        return extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The notification still shown in the place of one the app showed, or null. */
    private StatusBarNotification stillShown(StatusBarNotification shown) {
        for (StatusBarNotification active : notificationManager().getActiveNotifications()) {
            if (sameSlot(active, shown)) {
                return active;
            }
        }
        return null;
    }

    private void printNotifications() {
        for (; notificationsSeen < notifications.size(); notificationsSeen++) {
            StatusBarNotification shown = notifications.get(notificationsSeen);
            System.out.println("-- notification " + (notificationsSeen + 1) + ": " + text(shown)
                    + (stillShown(shown) == null ? " (gone again)" : ""));
        }
    }

    /** Taps the notification printed as n: its intent goes out, and it goes away if it cancels itself. */
    private void openNotification(int n) throws Exception {
        if (n < 1 || n > notifications.size()) {
            throw new IllegalStateException("no notification " + n);
        }
        StatusBarNotification shown = stillShown(notifications.get(n - 1));
        if (shown == null) {
            throw new IllegalStateException("notification " + n + " is no longer shown");
        }
        System.out.println("-- opens notification " + n + ": " + text(shown));
        Notification notification = shown.getNotification();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notificationManager().cancel(shown.getTag(), shown.getId());
        }
        if (notification.contentIntent != null) {
            notification.contentIntent.send();
            if (shadowOf(notification.contentIntent).isActivityIntent()) {
                openSent();
            }
        }
    }

    /** The system starts the activity of a pending intent sent from outside the app in the app's task, for no result. */
    private void openSent() throws Exception {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            open(next.intent, -1);
        }
    }

    /** Draws the activity's window and any dialog or popup over it (or the home screen) into a PNG under png.dir. */
    private void png(String file) throws Exception {
        List<Object> windows = showing();
        View base = root(windows.get(windows.size() - 1));
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = root(windows.get(i));
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            if (windows.get(i) instanceof Dialog) {
                canvas.drawColor(0x99000000);
                int gravity = ((Dialog) windows.get(i)).getWindow().getAttributes().gravity;
                Rect frame = new Rect();
                Gravity.apply(gravity == 0 ? Gravity.CENTER : gravity, root.getWidth(), root.getHeight(),
                        new Rect(0, 0, base.getWidth(), base.getHeight()), frame);
                at[0] = frame.left;
                at[1] = frame.top;
            }
            root.jumpDrawablesToCurrentState();
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        File out = new File(file).isAbsolute() ? new File(file) : new File(System.getProperty("png.dir", "target/start"), file);
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("-- saved " + out.getPath());
    }
}
