// The start: runs the app under Robolectric the way Android would (the manifest's launcher activity,
// the billing stand-in bound as the Play service) and takes typed commands from a file, one a line.
// It knows nothing of the app's screens. Commands (lines starting with # are comments):
//   tap <id-or-text>   hold <id-or-text> (long press)   type <id> <text>   submit <id>   menu <title>   back   wait <seconds>
//   permission grant|deny   view <uri-or-path> [mime]   send <text>
package com.meltelix.torrnado.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start", args[0]);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("APP CRASH on thread " + t.getName() + ":"); e.printStackTrace(System.out); });
        System.exit(JUnitCore.runClasses(Start.class).getFailures().isEmpty() ? 0 : 1);
    }

    /** An activity on the stack and the request code it was started with (-1: none). */
    private static class Entry { ActivityController<? extends Activity> c; int requestCode; Intent intent; }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<Object, Boolean> answered = new IdentityHashMap<>();
    private Application app;
    private int toasts;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("start");
        List<String> lines = file == null || file.isEmpty() || file.startsWith("$") ? Collections.emptyList() : Files.readAllLines(Paths.get(file));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingStore"), new com.android.vending.billing.BillingStore());
        try {
            launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), -1);
            settle();
            print("start");
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                command(line);
                settle();
                print(line);
            }
        } catch (Done e) {
            return;
        } catch (Throwable e) {
            System.out.println("APP CRASH:");
            e.printStackTrace(System.out);
            throw e;
        }
    }

    private Activity top() { return stack.get(stack.size() - 1).c.get(); }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": tap(find(arg), false); break;
            case "hold": tap(find(arg), true); break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                View v = find(a[0]);
                String text = a.length > 1 ? a[1] : "";
                if (v instanceof Spinner) select((Spinner) v, text);
                else if (v instanceof TextView) { v.requestFocus(); ((TextView) v).setText(text); }
                else throw new IllegalArgumentException("cannot type into " + a[0]);
                break;
            }
            case "submit": {
                TextView v = (TextView) find(arg);
                int action = v.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                v.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED || action == EditorInfo.IME_ACTION_NONE ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "menu": menu(arg); break;
            case "back": {
                Dialog d = dialog();
                View decor = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
                decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "wait":
                for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000); System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                    follow();
                }
                break;
            case "permission": {
                ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
                if (r == null || answered.put(r, true) != null) throw new IllegalStateException("no permission request pending");
                boolean grant = arg.equals("grant");
                if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
                else shadowOf(app).denyPermissions(r.requestedPermissions);
                int[] results = new int[r.requestedPermissions.length];
                java.util.Arrays.fill(results, grant ? 0 : -1);
                top().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
                break;
            }
            case "view": {
                String[] a = arg.split("\\s+", 2);
                Uri uri = a[0].startsWith("/") ? Uri.fromFile(new File(a[0])) : Uri.parse(a[0]);
                String mime = a.length > 1 ? a[1] : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(a[0]));
                Intent i = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE);
                launch(mime == null ? i.setData(uri) : i.setDataAndType(uri, mime), -1);
                break;
            }
            case "send":
                launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg), -1);
                break;
            default: throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** Starts the activity the intent resolves to in the app (from the manifest) on top of the stack. */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo found = null;
            for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(intent, 0))
                if (ri.activityInfo.packageName.equals(app.getPackageName())) { found = ri; break; }
            if (found == null) { System.out.println("(no activity of the app takes " + intent + ")"); return; }
            intent.setComponent(new ComponentName(found.activityInfo.packageName, found.activityInfo.name));
        }
        if (!intent.getComponent().getPackageName().equals(app.getPackageName())) { System.out.println("(started outside the app: " + intent + ")"); return; }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Entry e = new Entry();
        e.requestCode = requestCode;
        e.intent = intent;
        if (!stack.isEmpty()) stack.get(stack.size() - 1).c.pause();
        e.c = Robolectric.buildActivity(cls, intent);
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        stack.add(e);
        e.c.setup();
        if (below != null) below.c.stop();
        System.out.println("(started " + cls.getSimpleName() + ")");
    }

    /** Follows activities the app started and pops the finished ones. */
    private void follow() throws Exception {
        for (boolean changed = true; changed; ) {
            changed = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                shadowOf(top()).getNextStartedActivity();
                started.add(0, r);
            }
            for (ShadowActivity.IntentForResult r : started) { launch(r.intent, r.requestCode); changed = true; }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (!e.c.get().isFinishing() && !e.c.get().isDestroyed()) continue;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (!e.c.get().isDestroyed()) (wasTop ? e.c.pause() : e.c).stop().destroy();
                System.out.println("(finished " + e.c.get().getClass().getSimpleName() + ")");
                if (stack.isEmpty()) { System.out.println("(the app has no activity left)"); throw new Done(); }
                if (e.requestCode >= 0 && i > 0) shadowOf(stack.get(i - 1).c.get()).receiveResult(e.intent, shadowOf(e.c.get()).getResultCode(), shadowOf(e.c.get()).getResultIntent());
                if (wasTop) stack.get(stack.size() - 1).c.restart().resume().topActivityResumed(true);
                changed = true;
            }
        }
    }

    private static class Done extends RuntimeException {}

    /** Runs posted work (and a few frames) and follows activities. */
    private void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
            follow();
        }
    }

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private List<View> visible() {
        List<View> out = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) collect(d.getWindow().getDecorView(), out);
        collect(top().getWindow().getDecorView(), out);
        return out;
    }

    private void collect(View v, List<View> out) {
        if (!shown(v)) return;
        out.add(v);
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Visible, and not laid out wholly beside the window (closed drawers, other pages). */
    private static boolean shown(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int width = v.getRootView().getWidth();
        return v.getWidth() == 0 || width == 0 || (at[0] + v.getWidth() > 0 && at[0] < width);
    }

    private View find(String key) {
        List<View> views = visible();
        for (View v : views) if (key.equals(idName(v))) return v;
        for (View v : views) if (v instanceof TextView && key.equals(String.valueOf(((TextView) v).getText()))) return v;
        for (View v : views) if (key.equals(String.valueOf(v.getContentDescription()))) return v;
        for (View v : views) if (v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) return v;
        throw new IllegalArgumentException("no visible view with id or text: " + key);
    }

    /** A tap (or long press) goes to the nearest clickable view (or list row) holding the view. */
    private void tap(View v, boolean hold) {
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (t.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) t.getParent();
                int pos = list.getPositionForView(t);
                if (!hold) list.performItemClick(t, pos, list.getItemIdAtPosition(pos));
                else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, t, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (t.isEnabled() && (hold ? t.isLongClickable() : t.isClickable())) { if (hold) t.performLongClick(); else t.performClick(); return; }
        }
        if (hold) v.performLongClick(); else v.performClick();
    }

    private void select(Spinner s, String text) {
        for (int i = 0; i < s.getCount(); i++) {
            View item = s.getAdapter().getView(i, null, s);
            String t = item instanceof TextView ? String.valueOf(((TextView) item).getText()) : String.valueOf(s.getItemAtPosition(i));
            if (t.equals(text)) { s.setSelection(i); return; }
        }
        throw new IllegalArgumentException("no item " + text);
    }

    private Object[] actionMode() throws Exception {
        if (!(top() instanceof AppCompatActivity)) return null;
        Object delegate = ((AppCompatActivity) top()).getDelegate();
        for (Class<?> c = delegate.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getType() == ActionMode.class) {
                    f.setAccessible(true);
                    ActionMode m = (ActionMode) f.get(delegate);
                    return m == null ? null : new Object[]{m, m.getMenu()};
                }
        return null;
    }

    /** The menus a tap can reach: the action mode's when one is active, else the toolbars'. */
    private List<Menu> menus() throws Exception {
        List<Menu> out = new ArrayList<>();
        Object[] mode = actionMode();
        if (mode != null) { out.add((Menu) mode[1]); return out; }
        for (View v : visible()) if (v instanceof Toolbar) out.add(((Toolbar) v).getMenu());
        if (out.isEmpty() && shadowOf(top()).getOptionsMenu() != null) out.add(shadowOf(top()).getOptionsMenu());
        return out;
    }

    private void menu(String title) throws Exception {
        for (Menu m : menus()) if (pick(m, title)) return;
        throw new IllegalArgumentException("no menu item: " + title);
    }

    private boolean pick(Menu m, String title) {
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (!item.isVisible()) continue;
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) return m.performIdentifierAction(item.getItemId(), 0);
            if (item.hasSubMenu() && pick(item.getSubMenu(), title)) return true;
        }
        return false;
    }

    private static void titles(Menu m, StringBuilder sb) {
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (!item.isVisible()) continue;
            sb.append(" [").append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append(item.isCheckable() ? (item.isChecked() ? " x" : " _") : "").append("]");
            if (item.hasSubMenu()) { sb.append(" {"); titles(item.getSubMenu(), sb); sb.append(" }"); }
        }
    }

    private void print(String after) throws Exception {
        System.out.println("\n=== after: " + after);
        StringBuilder s = new StringBuilder();
        for (Entry e : stack) s.append(s.length() == 0 ? "" : " > ").append(e.c.get().getClass().getSimpleName());
        System.out.println("activity: " + s);
        printTree(top().getWindow().getDecorView(), 1);
        Dialog d = dialog();
        if (d != null) { System.out.println("dialog:"); printTree(d.getWindow().getDecorView(), 1); }
        Object[] mode = actionMode();
        StringBuilder menu = new StringBuilder();
        for (Menu m : menus()) titles(m, menu);
        System.out.println((mode != null ? "action mode \"" + ((ActionMode) mode[0]).getTitle() + "\" menu:" : "menu:") + menu);
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    private void printTree(View v, int depth) {
        if (!shown(v)) return;
        String line = describe(v);
        if (line != null) {
            System.out.println("  ".repeat(depth) + line);
            depth++;
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTree(((ViewGroup) v).getChildAt(i), depth);
    }

    /** One line for a view with an id, a text or a state; null for a bare container. */
    private String describe(View v) {
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        String id = idName(v);
        boolean worth = id != null || v.isClickable();
        if (id != null) sb.append(" #").append(id);
        if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) { sb.append(" \"").append(t.toString().replace("\n", "\\n")).append('"'); worth = true; }
            else if (v instanceof EditText && ((TextView) v).getHint() != null) sb.append(" hint=\"").append(((TextView) v).getHint()).append('"');
        }
        if (v instanceof Spinner) {
            View sel = ((Spinner) v).getSelectedView();
            Object item = ((Spinner) v).getSelectedItem();
            sb.append(" selected=\"").append(sel instanceof TextView ? ((TextView) sel).getText() : item).append('"');
        }
        if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) sb.append(" progress=").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
        if (v.getContentDescription() != null) { sb.append(" desc=\"").append(v.getContentDescription()).append('"'); worth = true; }
        if (!v.isEnabled()) sb.append(" (disabled)");
        return worth ? sb.toString() : null;
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) return null; // not a resource id
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
