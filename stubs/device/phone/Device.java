/*
 * Drives the app much as a phone would, but with gaps a maintainer should know about. Only the top
 * screen's started activities are launched, intent flags and launch modes are ignored, and
 * implicit intents never reach the app's own activities. A restart resets only the statics it
 * picks. Input goes straight to click and key handlers rather than through touches, and everything
 * runs on the test thread, settled after each action.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android phone the app runs on, with Robolectric as its system. It does the
 * phone's part and no more: it starts the app as the launcher does (GlobalApp, then NetCompActivity
 * from its MAIN/LAUNCHER intent), launches each activity the app starts and hands results back on
 * finish, keeps the back stack, sets the Wi-Fi address, grants storage access as a user tapping
 * Allow, provides /system/bin/ping and /storage/emulated/0, and takes the user's input: tap, long
 * press, menu pick, typing, Back, waiting, reading the screen and screenshots. Intents for other
 * apps (browser, viewer, chooser) are printed with their data and type, not run.
 */
public class Device {
    public static final String PACKAGE = "com.dralarix.urlreader";
    /** This machine's end of the run's own network namespace (stubs/hosts.sh). */
    public static final String WIFI_IP = System.getProperty("device.ip", "10.77.0.1");
    private static final String VIEWER = "com.android.viewer";

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity requester;
        int requestCode;
        boolean stopped;
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private final PrintStream out;
    private int toastsSeen = 0;

    private Device(PrintStream out) {
        this.out = out;
    }

    /** Boots the phone and starts the app from the launcher. */
    public static Device start() {
        return start(System.out);
    }

    public static Device start(PrintStream out) {
        Device device = new Device(out);
        resetProcess();
        device.boot();
        device.launch();
        return device;
    }

    // ---- the phone ----

    private void boot() {
        Application app = RuntimeEnvironment.getApplication();
        // /system/bin/ping and /storage/emulated/0 are made only when the tests run as root.
        // Otherwise, unlike on a phone, neither exists, and shared storage stays at Robolectric's
        // default.
        if ("root".equals(System.getProperty("user.name"))) {
            try {
                File ping = new File("/system/bin/ping");
                if (!ping.exists()) {
                    ping.getParentFile().mkdirs();
                    File machinePing = new File("/usr/bin/ping").exists() ? new File("/usr/bin/ping") : new File("/bin/ping");
                    Files.createSymbolicLink(ping.toPath(), machinePing.toPath());
                }
                new File("/storage/emulated/0").mkdirs();
            } catch (Exception e) {
                out.println("DEVICE: " + e);
            }
        }
        // The phone's shared storage (Environment.getExternalStorageDirectory) is /storage/emulated/0.
        if (new File("/storage/emulated/0").isDirectory()) ShadowEnvironment.setExternalStorageDirectory(new File("/storage/emulated/0").toPath());
        DhcpInfo dhcp = new DhcpInfo();
        String[] parts = WIFI_IP.split("\\.");
        for (int i = 3; i >= 0; i--) dhcp.ipAddress = (dhcp.ipAddress << 8) | Integer.parseInt(parts[i]);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A browser and a file viewer are installed, as on a phone.
        ComponentName viewer = new ComponentName(VIEWER, VIEWER + ".View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, web);
        try {
            IntentFilter files = new IntentFilter(Intent.ACTION_VIEW, "*/*");
            files.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, files);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
    }

    private void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PACKAGE, PACKAGE + ".NetCompActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent, null, -1);
        settle();
    }

    /**
     * A new process: the app's statics, FileProvider's path cache, the in-process broadcast manager
     * and the app's thread manager start fresh, as they do when the phone starts the app's process.
     */
    @SuppressWarnings("unchecked")
    private static void resetProcess() {
        try {
            Class<?> globalApp = Class.forName(PACKAGE + ".GlobalApp");
            List<String> setByOnCreate = List.of("mAppContext", "mLogFile", "uniqueID", "mIconDbase", "smbClient", "mTempFiles", "mSyncParcel");
            for (Field f : globalApp.getDeclaredFields()) {
                int m = f.getModifiers();
                // Unlike in a new process, static initializers are not rerun. Every other
                // non-final static takes fresh()'s value (false, 0, 0L, an empty collection when
                // the declared type is a concrete class, else null), whatever its declaration
                // gives. Statics of classes not named here keep their values.
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || setByOnCreate.contains(f.getName())) continue;
                f.setAccessible(true);
                f.set(null, fresh(f));
            }
            Class<?> netConnection = Class.forName(PACKAGE + ".NetConnection");
            for (String name : new String[]{"mConnections", "mShares"}) {
                Field f = netConnection.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, fresh(f));
            }
            Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
            Class<?> manager = Class.forName(PACKAGE + ".UEThreadManager");
            manager.getMethod("cancelAll").invoke(null);
            Constructor<?> constructor = manager.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field instance = manager.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, constructor.newInstance());
        } catch (Exception e) {
            throw new IllegalStateException("Can't start a fresh process", e);
        }
    }

    private static Object fresh(Field f) throws Exception {
        Class<?> type = f.getType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (Collection.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers()) && !type.isInterface()) {
            return type.getDeclaredConstructor().newInstance();
        }
        return null;
    }

    /** Closes every screen and starts the app's process and its launcher activity again. */
    public void restart() {
        for (int i = stack.size() - 1; i >= 0; i--) close(stack.get(i));
        stack.clear();
        resetProcess();
        // The same Application object gets onCreate again, where a phone would build a new one.
        RuntimeEnvironment.getApplication().onCreate();
        launch();
    }

    // ---- activities ----

    private void startActivity(Intent intent, Activity requester, int requestCode) {
        ComponentName component = intent.getComponent();
        // Any intent without an explicit component goes out, even one the app's own activities
        // would resolve, while a phone resolves implicit intents against every installed app, this
        // one included. Nothing is started for such intents, so no result ever comes back.
        if (component == null || !component.getPackageName().equals(PACKAGE)) {
            outside.add(intent);
            out.println("INTENT " + describe(intent));
            return;
        }
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null) top.controller.pause();
        // Every start pushes a new screen. Launch modes and flags such as FLAG_ACTIVITY_CLEAR_TOP,
        // which a phone honours, are ignored, so no existing screen is ever reused or cleared.
        Entry entry = new Entry();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            entry.controller = Robolectric.buildActivity(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        entry.requester = requester;
        entry.requestCode = requestCode;
        stack.add(entry);
        entry.controller.setup();
        if (top != null && !top.controller.get().isFinishing()) {
            top.controller.saveInstanceState(new Bundle()).stop();
            top.stopped = true;
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) s.append(" data=").append(intent.getData());
        if (intent.getType() != null) s.append(" type=").append(intent.getType());
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) s.append(" [").append(describe(inner)).append(']');
        return s.toString();
    }

    private void close(Entry entry) {
        Activity a = entry.controller.get();
        try {
            if (!entry.stopped) entry.controller.pause().stop();
            entry.controller.destroy();
        } catch (RuntimeException e) {
            out.println("DEVICE: closing " + a.getClass().getSimpleName() + ": " + e);
        }
    }

    /** Runs the main looper until nothing is pending and every started or finished screen is handled. */
    private void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int frame = 0; frame < 100 && !stack.isEmpty() && slideDrawers(top().getWindow().getDecorView()); frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            boolean changed = false;
            if (!stack.isEmpty()) {
                Activity top = stack.get(stack.size() - 1).controller.get();
                List<ShadowActivity.IntentForResult> started = new ArrayList<>();
                ShadowActivity.IntentForResult next;
                while ((next = shadowOf(top).getNextStartedActivityForResult()) != null) started.add(next);
                Collections.reverse(started);
                for (ShadowActivity.IntentForResult s : started) {
                    startActivity(s.intent, top, s.requestCode);
                    changed = true;
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                Activity a = entry.controller.get();
                if (!a.isFinishing()) continue;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) entry.controller.pause();
                if (entry.requester != null && entry.requestCode >= 0 && !entry.requester.isFinishing()) {
                    ShadowActivity shadow = shadowOf(a);
                    shadowOf(entry.requester).callOnActivityResult(entry.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) {
                    Entry below = stack.get(stack.size() - 1);
                    if (below.stopped && !below.controller.get().isFinishing()) {
                        below.controller.restart();
                        below.stopped = false;
                    }
                    if (!below.controller.get().isFinishing()) below.controller.resume();
                }
                entry.stopped = entry.stopped || !wasTop;
                if (!entry.stopped) {
                    entry.controller.stop();
                    entry.stopped = true;
                }
                entry.controller.destroy();
                changed = true;
                break;
            }
            if (!changed && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    /**
     * A drawer slides in the frames a phone draws, which the stand-in doesn't draw: this moves each
     * sliding drawer on by one frame and tells whether one is still sliding.
     */
    private static boolean slideDrawers(View v) {
        boolean sliding = false;
        if (v instanceof DrawerLayout) {
            v.computeScroll();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                try {
                    Field openState = DrawerLayout.LayoutParams.class.getDeclaredField("openState");
                    openState.setAccessible(true);
                    // FLAG_IS_OPENING (2) or FLAG_IS_CLOSING (4)
                    if (isDrawer(child) && (openState.getInt(child.getLayoutParams()) & 6) != 0) sliding = true;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sliding |= slideDrawers(((ViewGroup) v).getChildAt(i));
        }
        return sliding;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The intents handed to other apps so far. */
    public List<Intent> outsideIntents() {
        return outside;
    }

    // ---- windows and views ----

    private List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Activity owner = activityOf(d.getContext());
            if (d.isShowing() && !showing.contains(d) && (owner == null || stack.stream().anyMatch(e -> e.controller.get() == owner))) showing.add(d);
        }
        return showing;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The window that takes input: the last dialog shown, else the top screen. */
    private View window() {
        List<Dialog> d = dialogs();
        if (!d.isEmpty()) return d.get(d.size() - 1).getWindow().getDecorView();
        Activity top = top();
        if (top == null) throw new AssertionError("No screen is showing");
        return top.getWindow().getDecorView();
    }

    /**
     * Only visibility flags and drawers count here. A view scrolled out of its list or covered by
     * another view still counts as visible, so unlike on a phone it can be found and tapped.
     */
    private static boolean visible(View v) {
        for (View view = v; view != null; ) {
            if (view.getVisibility() != View.VISIBLE) return false;
            if (!(view.getParent() instanceof View)) break;
            View parent = (View) view.getParent();
            if (parent instanceof DrawerLayout && isDrawer(view) && !((DrawerLayout) parent).isDrawerVisible(view)) return false;
            // An open drawer covers the screen's content: a touch there only closes the drawer.
            if (parent instanceof DrawerLayout && !isDrawer(view) && drawerShown((DrawerLayout) parent)) return false;
            view = parent;
        }
        return true;
    }

    private static boolean drawerShown(DrawerLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (isDrawer(layout.getChildAt(i)) && layout.isDrawerVisible(layout.getChildAt(i))) return true;
        }
        return false;
    }

    private static boolean isDrawer(View child) {
        return ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != 0;
    }

    private static String label(View v) {
        if (v instanceof TextView && ((TextView) v).getText() != null && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString().trim();
        }
        return v.getContentDescription() == null ? null : v.getContentDescription().toString().trim();
    }

    private View find(String text) {
        List<View> found = new ArrayList<>();
        collect(window(), text, found);
        if (found.isEmpty()) throw new AssertionError("Nothing on screen reads \"" + text + "\"; the screen shows: " + texts());
        // A label and a button may read the same (a screen titled "Sync" with a Sync button): a
        // finger goes for the one that takes a touch.
        for (View v : found) if (v.isClickable() || cellOf(v) != null) return v;
        return found.get(0);
    }

    private static void collect(View v, String text, List<View> found) {
        if (!visible(v)) return;
        String label = label(v);
        if (label != null && label.equalsIgnoreCase(text)) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, found);
        }
    }

    /** The grid or list cell holding v, if any. */
    private static View cellOf(View v) {
        for (View view = v; view.getParent() instanceof View; view = (View) view.getParent()) {
            if (view.getParent() instanceof AdapterView) return view;
        }
        return null;
    }

    // ---- input ----

    public void tap(String text) {
        View v = find(text);
        View cell = cellOf(v);
        if (cell != null) {
            AdapterView<?> list = (AdapterView<?>) cell.getParent();
            int position = list.getPositionForView(cell);
            // performItemClick and performClick call the listeners directly. No touch events are
            // sent, so OnTouchListeners and pressed states, which a real tap goes through, are
            // skipped.
            list.performItemClick(cell, position, list.getItemIdAtPosition(position));
        } else {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
        }
        settle();
    }

    public void longPress(String text) {
        View v = find(text);
        View cell = cellOf(v);
        if (cell != null) {
            AdapterView<?> list = (AdapterView<?>) cell.getParent();
            int position = list.getPositionForView(cell);
            if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, cell, position, list.getItemIdAtPosition(position));
            }
        } else {
            while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performLongClick();
        }
        settle();
    }

    /** Picks an item of the top screen's options menu by its title. */
    @SuppressWarnings("RestrictedApi")
    public void menu(String title) {
        if (!dialogs().isEmpty()) throw new AssertionError("A dialog is showing: " + texts());
        Activity top = top();
        // A new menu is built on every pick, and only its top-level items are searched. Items in
        // submenus, which a phone shows once the parent is tapped, can't be picked.
        MenuBuilder menu = new MenuBuilder(top);
        top.onCreateOptionsMenu(menu);
        top.onPrepareOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            titles.add(String.valueOf(item.getTitle()));
            if (String.valueOf(item.getTitle()).equalsIgnoreCase(title)) {
                if (!item.isEnabled()) throw new AssertionError("Menu item \"" + title + "\" is disabled");
                top.onOptionsItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("No menu item \"" + title + "\"; the menu holds " + titles);
    }

    /** Types text into the field with that id name (such as editSearch) or hint. */
    public void type(String field, String text) {
        EditText edit = findField(window(), field);
        if (edit == null) throw new AssertionError("No field \"" + field + "\" on screen: " + texts());
        edit.requestFocus();
        // setText puts in the whole text at once, with no key events and no input method, unlike
        // typing on a phone.
        edit.setText(text);
        settle();
    }

    private static EditText findField(View v, String field) {
        if (!visible(v)) return null;
        if (v instanceof EditText) {
            String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
            CharSequence hint = ((EditText) v).getHint();
            if (field.equals(id) || (hint != null && field.equalsIgnoreCase(hint.toString()))) return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findField(((ViewGroup) v).getChildAt(i), field);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Turns the phone: the top screen is destroyed and made again from its saved state. */
    public void rotate() {
        if (stack.isEmpty()) throw new AssertionError("No screen is showing");
        // recreate() keeps the current configuration, so unlike turning a phone, the orientation
        // doesn't change and landscape resources aren't picked.
        stack.get(stack.size() - 1).controller.recreate();
        settle();
    }

    /** The Back key, to the last dialog shown or else to the top screen. */
    public void back() {
        List<Dialog> d = dialogs();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (!d.isEmpty()) {
            Dialog dialog = d.get(d.size() - 1);
            dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
        } else if (top() != null) {
            top().dispatchKeyEvent(down);
            top().dispatchKeyEvent(up);
        }
        settle();
    }

    /**
     * Waits until the app is idle: no work of the app left on other threads (a thread sleeping while
     * a dialog waits for the user counts as idle) and the main looper drained. Time on the main
     * looper runs with real time. Returns false if maxSeconds pass first.
     */
    public boolean waitIdle(int maxSeconds) {
        long end = System.currentTimeMillis() + maxSeconds * 1000L;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            settle();
            if (!busy()) {
                if (++quiet >= 3) return true;
            } else {
                quiet = 0;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        settle();
        return false;
    }

    public boolean waitIdle() {
        return waitIdle(120);
    }

    private boolean busy() {
        boolean dialogShowing = !dialogs().isEmpty();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            boolean app = false;
            boolean lingers = false;
            for (StackTraceElement frame : t.getValue()) {
                String c = frame.getClassName();
                if (!c.startsWith(PACKAGE)) continue;
                app = true;
                // The connection watchers and the media file servers live as long as the process.
                if (c.startsWith(PACKAGE + ".ConnectionRunnable") || c.startsWith(PACKAGE + ".LocalFileServer")) lingers = true;
            }
            if (!app || lingers) continue;
            StackTraceElement[] s = t.getValue();
            boolean sleeping = s.length > 0 && s[0].getClassName().equals("java.lang.Thread") && s[0].getMethodName().startsWith("sleep");
            if (sleeping && dialogShowing) continue;
            return true;
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    // ---- output ----

    /** The visible texts of the top screen and its dialogs, and the toasts shown since last asked. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            texts.add("SCREEN " + top.getClass().getSimpleName());
            collectTexts(top.getWindow().getDecorView(), texts, "  ");
        }
        for (Dialog d : dialogs()) {
            texts.add("DIALOG");
            collectTexts(d.getWindow().getDecorView(), texts, "  ");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            texts.add("TOAST " + toastText(toasts.get(toastsSeen)));
        }
        return texts;
    }

    private static String toastText(Toast toast) {
        try {
            Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return String.valueOf(text.get(shadowOf(toast)));
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    private static void collectTexts(View v, List<String> texts, String indent) {
        if (!visible(v)) return;
        if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString();
            if (v instanceof EditText) {
                String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "field";
                texts.add(indent + "[" + id + ": " + text + "]");
            } else if (v instanceof CompoundButton) {
                texts.add(indent + (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text);
            } else if (!text.trim().isEmpty()) {
                texts.add(indent + text.trim());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts, indent);
        }
    }

    public void print() {
        for (String line : texts()) out.println(line);
    }

    /** Saves what the screen shows, dialogs on top, as a PNG. */
    public void screenshot(File file) throws Exception {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog d : dialogs()) {
            View view = d.getWindow().getDecorView();
            canvas.drawColor(Color.argb(110, 0, 0, 0));
            canvas.save();
            // Each dialog is drawn centred over a dimmed screen, whatever its window's gravity or
            // position, unlike on a phone.
            canvas.translate(Math.max(0, (bitmap.getWidth() - view.getWidth()) / 2f), Math.max(0, (bitmap.getHeight() - view.getHeight()) / 2f));
            view.draw(canvas);
            canvas.restore();
        }
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("SCREENSHOT " + file);
    }
}
