// The start: runs the app under Robolectric the way Android would (the manifest's launcher activity,
// the billing stand-in bound as the Play service) and takes typed commands from a file, one a line,
// printing the screen after each. It knows nothing of the app's screens. Commands (# starts a comment):
//   tap <id-or-text>   hold <id-or-text> (long press)   type <id> <text>   submit <id> (keyboard action)
//   menu <title> (line breaks read as spaces)   back   wait <seconds>   permission grant|deny   view <uri-or-path> [mime]   send <text>
//   wifi [ssid] (the device joins that Wi-Fi network; without a name it leaves Wi-Fi)   swipe <id-or-text> down|up|left|right
// While the app waits for another app's result (a file picker), view answers it with that Uri and back cancels it.
// Run: mvn -B -q test-compile exec:exec -Dstart=start-example.txt
package com.meltelix.torrnado.start;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BiPredicate;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a single JUnit test so that the Robolectric runner sets up the Android environment
 * around it; main starts it through JUnitCore, and any failure, including an app crash that run
 * rethrows, makes main exit with 1.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The command file reaches the test through the "start" system property, because JUnitCore
     * creates the test class itself and passes it no arguments. Exit code 2 means the named file
     * is missing, 1 means the test failed, and 0 means the run finished.
     */
    public static void main(String[] args) {
        if (args.length > 0 && !args[0].startsWith("$")) System.setProperty("start", args[0]); // ${start}: no file given
        String file = System.getProperty("start", "");
        if (!file.isEmpty() && !new File(file).isFile()) { System.out.println("no command file " + file); System.exit(2); }
        // Exceptions on the app's own background threads are printed among the screen dumps but do
        // not end the run; only exceptions on the test thread reach run's crash handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("APP CRASH on thread " + t.getName() + ":"); e.printStackTrace(System.out); });
        System.exit(JUnitCore.runClasses(Start.class).getFailures().isEmpty() ? 0 : 1);
    }

    /**
     * run catches Oops for each command line, so a bad line prints "command failed" and the next
     * line still runs; Done ends the whole run.
     */
    private static class Oops extends RuntimeException { Oops(String m) { super(m); } } // a mistake in the command file
    private static class Done extends RuntimeException {} // the app has no activity left
    /** An activity on the stack, with the intent and request code (-1: none) it was started with. */
    private record Entry(ActivityController<? extends Activity> c, Intent intent, int requestCode) {}

    /**
     * Bottom first and top last: launch appends, follow removes finished entries, and top() reads
     * the last one.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * Permission requests already answered, kept by identity, so a second "permission" command for
     * the same request object is refused rather than delivering its result twice.
     */
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private Application app;
    /**
     * The toast count at the previous print, so print reports a toast only when a new one has been
     * shown since then.
     */
    private int toasts;
    /**
     * Set by launch when a result is asked of an activity outside the app; view and back answer it
     * and clear it.
     */
    private Entry picker; // the activity waiting for another app's result, with the intent it sent

    @Test
    public void run() throws Exception {
        String file = System.getProperty("start", "");
        // With no file there are no lines, so only the screen at start is printed.
        List<String> lines = file.isEmpty() ? List.of() : Files.readAllLines(new File(file).toPath());
        app = RuntimeEnvironment.getApplication();
        ShadowView.setUseRealViewAnimations(true); // view animations run in the frames that the start draws
        com.meltelix.torrnado.TestState.bindBillingStore();
        try {
            // The request code -1 means no result is wanted. The launcher intent is narrowed to
            // the app's package and resolved to a class through the manifest inside launch.
            launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), -1);
            // Five frames of 20 ms looper time each, with 10 ms of real sleep between them, so 100
            // ms of app time pass before every print.
            frames(5, 20, 10);
            print("start");
            for (String line : lines) {
                // The line is trimmed before the checks, so indented comments and blank lines are
                // skipped as well.
                if ((line = line.trim()).isEmpty() || line.startsWith("#")) continue;
                // Only command-file mistakes are caught here; any other exception leaves the loop
                // and is reported as an app crash below.
                try { command(line); } catch (Oops e) { System.out.println("command failed: " + e.getMessage()); }
                frames(5, 20, 10);
                print(line);
            }
        } catch (Done e) {
            System.out.println("(the app has no activity left)");
        } catch (Throwable e) { // the app's own exception, as Android would crash on it
            // Rethrown so that the JUnit run fails and main exits with 1.
            System.out.println("APP CRASH:"); e.printStackTrace(System.out); throw e;
        }
    }

    /**
     * Called only while the stack has an entry, because follow throws Done as soon as it removes
     * the last one.
     */
    private Activity top() { return stack.get(stack.size() - 1).c.get(); }

    /**
     * w splits the command word from the rest. a splits that rest again into its first word and a
     * remainder, so "type name My File" gives a[0] "name" and rest "My File", while arg keeps
     * "name My File" for commands that take the whole text.
     */
    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2), a = (w.length > 1 ? w[1] : "").split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "", rest = a.length > 1 ? a[1] : "";
        switch (w[0]) {
            // The key is passed along only for the "disabled" message.
            case "tap", "hold" -> tap(find(arg), w[0].equals("hold"), arg);
            case "swipe" -> swipe(find(a[0]), rest);
            case "type" -> {
                View v = find(a[0]);
                // Typing into a Spinner chooses the item with that text instead of setting text.
                if (v instanceof Spinner s) select(s, rest);
                else if (v instanceof TextView t) { t.requestFocus(); t.setText(rest); }
                else throw new Oops("cannot type into " + a[0]);
            }
            case "submit" -> {
                // find throws instead of returning null, so this only rejects views that are not
                // text fields.
                if (!(find(arg) instanceof TextView v)) throw new Oops("not a text field: " + arg);
                // The action the field declares is sent; when it declares IME_ACTION_UNSPECIFIED
                // (0) or IME_ACTION_NONE (1), DONE is sent instead. A field with actionSearch, for
                // example, receives IME_ACTION_SEARCH.
                int action = v.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                v.onEditorAction(action <= EditorInfo.IME_ACTION_NONE ? EditorInfo.IME_ACTION_DONE : action);
            }
            case "menu" -> {
                // Titles are compared without regard to case, with their line breaks read as
                // spaces. The action is performed through the menu that holds the item, so an item
                // in a submenu goes through its own submenu.
                for (Map.Entry<MenuItem, Menu> item : menuItems().entrySet())
                    if (arg.equalsIgnoreCase(String.valueOf(item.getKey().getTitle()).replace('\n', ' '))) { item.getValue().performIdentifierAction(item.getKey().getItemId(), 0); return; }
                throw new Oops("no menu item: " + arg);
            }
            case "back" -> { // the key, as Android sends it to the focused window
                // A pending request to another app is cancelled with RESULT_CANCELED and no data,
                // and no key reaches the app.
                if (picker != null) { shadowOf(picker.c.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null); picker = null; return; }
                // Sent to the window chosen by window(), so back closes a focusable popup or a
                // dialog before it reaches the activity.
                View decor = window();
                decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            case "wait" -> {
                // Each frame is 100 ms of looper time plus 100 ms of real sleep, so "wait 1.5"
                // runs 15 frames. The cast truncates, so "wait 0.05" runs no frame at all.
                if (!arg.matches("\\d+(\\.\\d+)?")) throw new Oops("wait takes seconds: " + arg);
                frames((int) (Double.parseDouble(arg) * 10), 100, 100);
            }
            case "permission" -> { // the system's dialog answered: the grant recorded, then the result delivered
                // Only the latest request made by the top activity can be answered.
                ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
                if (!arg.matches("grant|deny")) throw new Oops("permission grant or permission deny");
                // The set's add returns false for a request instance it already holds, so each
                // request is answered once.
                if (r == null || !answered.add(r)) throw new Oops("no permission request pending");
                boolean grant = arg.equals("grant");
                // The grant or denial is recorded on the application before the callback, so
                // permission checks made inside onRequestPermissionsResult already see the new
                // state.
                if (grant) shadowOf(app).grantPermissions(r.requestedPermissions); else shadowOf(app).denyPermissions(r.requestedPermissions);
                // Every requested permission gets the same answer.
                int[] results = new int[r.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                top().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
            }
            case "view" -> {
                // An absolute path becomes a file Uri; anything else, such as a magnet link, is
                // parsed as a Uri as it stands.
                Uri uri = a[0].startsWith("/") ? Uri.fromFile(new File(a[0])) : Uri.parse(a[0]);
                // Without a given type, the type is looked up from the extension of the path or
                // link; when the lookup yields null, the intent carries the data without a type.
                String mime = !rest.isEmpty() ? rest : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(a[0]));
                // With BROWSABLE on the intent, only activities whose filters list that category
                // can take it.
                Intent i = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE);
                // A pending request from the app is answered with RESULT_OK and this Uri instead
                // of starting a new activity.
                if (picker != null) { shadowOf(picker.c.get()).receiveResult(picker.intent, Activity.RESULT_OK, mime == null ? new Intent().setData(uri) : new Intent().setDataAndType(uri, mime)); picker = null; return; }
                launch(mime == null ? i.setData(uri) : i.setDataAndType(uri, mime), -1);
            }
            // The whole rest of the line, spaces included, becomes the shared text.
            case "send" -> launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg), -1);
            // A null name makes TestState.connectTo leave Wi-Fi.
            case "wifi" -> com.meltelix.torrnado.TestState.connectTo(arg.isEmpty() ? null : arg);
            default -> throw new Oops("unknown command: " + line);
        }
    }

    /** Starts the activity of the app the intent resolves to (from the manifest) on top of the stack. */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws Exception {
        // Nothing is pushed for this action; the hint is printed and the answer comes later
        // through the "permission" command.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) { // the system's permission dialog
            System.out.println("(the app asks for " + Arrays.toString(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + ": answer with permission grant|deny)"); return; }
        // An implicit intent is resolved through the package manager against the manifest; the
        // first activity of the app's own package in the query order is taken.
        if (intent.getComponent() == null)
            for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(intent, 0))
                if (ri.activityInfo.packageName.equals(app.getPackageName())) { intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name); break; }
        // The intent reaches no activity of the app. With a request code it is a request for a
        // result from another app, recorded on the current top activity; without one it is
        // reported and dropped.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            if (requestCode >= 0) { picker = new Entry(stack.get(stack.size() - 1).c, intent, requestCode);
                System.out.println("(the app asks another app for a result with " + intent + ": answer with view <uri-or-path> [mime], or back)"); return; }
            System.out.println("(no activity of the app takes " + intent + ")"); return; }
        // The component's class name is loaded directly, which requires the activity class to be
        // on the test's class path.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // from is the first stack index to finish; it starts past the end, so nothing is finished
        // unless a flag lowers it.
        int flags = intent.getFlags(), from = stack.size();
        // CLEAR_TASK counts only together with NEW_TASK, and then every activity on the stack
        // finishes; for example, an intent to MainActivity carrying both flags leaves only the new
        // MainActivity.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) from = 0;
        // CLEAR_TOP finishes the lowest instance of the same class and everything above it; a new
        // instance is always built in its place.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
            for (int i = 0; i < stack.size(); i++) if (stack.get(i).c.get().getClass() == cls) from = Math.min(from, i);
        // The activities are only marked as finishing here; follow removes and destroys them
        // later.
        for (int i = from; i < stack.size(); i++) stack.get(i).c.get().finish();
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // The order follows Android: the activity below is paused before the new one is created
        // and set up, and it is stopped only afterwards.
        if (below != null) below.c.pause();
        // The flag is read from the intent that started the activity below, so an activity started
        // with NO_HISTORY finishes as soon as another covers it.
        if (below != null && (below.intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) below.c.get().finish();
        stack.add(new Entry(Robolectric.buildActivity(cls, intent), intent, requestCode));
        System.out.println("(starting " + cls.getSimpleName() + ")");
        com.meltelix.torrnado.TestState.setup(stack.get(stack.size() - 1).c);
        if (below != null) below.c.stop();
    }

    /** Follows activities the app started and pops the finished ones (the one below comes back, with the result). */
    private void follow() throws Exception {
        // The loop repeats until a pass changes nothing, because a new activity may start another
        // one or finish during its own setup.
        for (boolean changed = true; changed; ) {
            changed = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            // Only the top activity's starts are read. Each one is inserted at the front of the
            // list, and the matching plain start record is taken off as well, so it is not read
            // again later.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; started.add(0, r))
                shadowOf(top()).getNextStartedActivity();
            // The request code is the one recorded with the start; a negative one asks for no
            // result.
            for (ShadowActivity.IntentForResult r : started) { launch(r.intent, r.requestCode); changed = true; }
            // The scan runs from the top down, so removing index i does not shift the entries
            // still to be visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (!e.c.get().isFinishing() && !e.c.get().isDestroyed()) continue;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                // A finished top activity was resumed, so it is paused and stopped before it is
                // destroyed; a lower one was already stopped by launch. An activity that is
                // already destroyed skips this.
                if (!e.c.get().isDestroyed()) (wasTop ? e.c.pause().stop() : e.c).destroy();
                System.out.println("(finished " + e.c.get().getClass().getSimpleName() + ")");
                changed = true;
                // When the last activity finishes, run prints that the app has no activity left
                // and stops reading commands.
                if (stack.isEmpty()) throw new Done();
                // After the removal, index i-1 is the activity below the finished one. It receives
                // the result only when the finished activity was started for a result, and it gets
                // the intent that started it, so the request code matches.
                if (e.requestCode >= 0 && i > 0)
                    shadowOf(stack.get(i - 1).c.get()).receiveResult(e.intent, shadowOf(e.c.get()).getResultCode(), shadowOf(e.c.get()).getResultIntent());
                // The activity below becomes the top again, so it restarts, resumes and is told
                // that it is the top resumed activity.
                if (wasTop) stack.get(stack.size() - 1).c.restart().resume().topActivityResumed(true);
            }
        }
    }

    /** Lets time pass: runs the app's posted work and timers, gives its threads real time, follows activities
     *  and draws frames (animated scrolls such as drawers move on in computeScroll, as on Android). */
    private void frames(int count, long stepMs, long sleepMs) throws Exception {
        for (int i = 0; i < count; i++) {
            // The main looper's clock moves on by stepMs, and posted work and timers that fall due
            // in that time run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            // Real time for the app's background threads and the daemons it talks to, which the
            // looper's clock does not govern.
            Thread.sleep(sleepMs);
            // Runs after idling, so an activity that posted work started in this frame is taken up
            // in the same frame.
            follow();
            View decor = top().getWindow().getDecorView();
            drawingTime(decor);
            // A decor that has not been laid out has no size and is not drawn; otherwise it draws
            // into a bitmap of its own size.
            if (decor.getWidth() > 0 && decor.getHeight() > 0)
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** A drawing pass gives view animations the time of its frame, as the window's draw does. */
    private static void drawingTime(View decor) throws Exception {
        // The view's attach info is read by reflection; it is null while the view is detached, and
        // then nothing is set.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(decor);
        if (info == null) return;
        Field time = info.getClass().getDeclaredField("mDrawingTime");
        time.setAccessible(true);
        // The current uptime, which idleFor has moved on, so animations see the same time as the
        // looper.
        time.setLong(info, SystemClock.uptimeMillis());
    }

    /** The top activity's showing popup window (a list popup, a drop-down), if any. */
    private PopupWindow popup() {
        // Only the latest popup window is considered.
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        if (p == null || !p.isShowing() || p.getContentView() == null) return null;
        // Wrappers such as themed contexts are unwrapped down to the activity, so a popup counts
        // only when it belongs to the top activity.
        Context c = p.getContentView().getContext();
        while (c instanceof ContextWrapper w && !(c instanceof Activity)) c = w.getBaseContext();
        return c == top() ? p : null;
    }

    /** The decor of the window taps and keys go to: a focusable popup's, else the dialog's (both modal), else the top
     *  activity's. A popup that takes no focus (a field's error) leaves input to the window below, as on Android. */
    private View window() {
        Dialog d = dialog();
        // A popup that takes no focus falls through to the dialog, or else to the top activity.
        return popup() != null && popup().isFocusable() ? popup().getContentView().getRootView() : (d != null ? d.getWindow() : top().getWindow()).getDecorView();
    }

    /** The top activity's showing dialog, if any. */
    private Dialog dialog() {
        // Searched from the newest down, so the latest dialog that is still showing and belongs to
        // the top activity wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper w && !(c instanceof Activity)) c = w.getBaseContext();
            if (shown.get(i).isShowing() && c == top()) return shown.get(i);
        }
        return null;
    }

    /** Visits the shown views (a visitor's true puts the children a level deeper): visible, and not laid out
     *  wholly beside the window (closed drawers, other pages). */
    private static void walk(View v, int depth, BiPredicate<View, Integer> visitor) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int width = v.getRootView().getWidth();
        // at[0] is the left edge in window coordinates. A 300-pixel drawer laid out at -300 ends
        // at 0 and is skipped. A view of zero width, or one whose root has no width yet, is not
        // tested for position, and only the horizontal position is checked.
        if (v.getVisibility() != View.VISIBLE || (v.getWidth() > 0 && width > 0 && (at[0] + v.getWidth() <= 0 || at[0] >= width))) return;
        // print's visitor returns true only for views it prints, so bare containers add no
        // indentation.
        int next = visitor.test(v, depth) ? depth + 1 : depth;
        // A Spinner's children are not visited; describe shows its selected item instead, and find
        // cannot reach inside it.
        if (v instanceof ViewGroup g && !(v instanceof Spinner))
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), next, visitor);
    }

    /** A view a tap can reach, by id name, text or description, in the window taps go to. */
    private View find(String key) {
        // Views are gathered in the order of walk, parents before children, and the first match of
        // each pass wins.
        List<View> views = new ArrayList<>();
        walk(window(), 0, (v, depth) -> views.add(v));
        // Matching runs in order of priority: the exact id name, then the exact text, then the
        // exact content description, and last the text ignoring case, with line breaks read as
        // spaces and the ends trimmed.
        for (View v : views) if (key.equals(idName(v))) return v;
        for (View v : views) if (v instanceof TextView t && key.equals(t.getText().toString())) return v;
        for (View v : views) if (key.equals(String.valueOf(v.getContentDescription()))) return v;
        for (View v : views) if (v instanceof TextView t && key.equalsIgnoreCase(t.getText().toString().replace('\n', ' ').trim())) return v;
        throw new Oops("no visible view with id or text: " + key);
    }

    /** A tap (or long press) goes to the nearest clickable view or list row holding the view; with none, a tap
     *  is a touch on the view's centre (tab strips and the like handle touches themselves). A disabled view, or one
     *  whose nearest clickable holder is disabled, ignores it. */
    private void tap(View v, boolean hold, String key) {
        if (!v.isEnabled()) throw new Oops("disabled: " + key);
        // The walk climbs from the view through its parents.
        for (View t = v; t != null; t = t.getParent() instanceof View p ? p : null) {
            // A row that sits directly in an AdapterView and has no listener of its own goes
            // through the list. A hold calls the list's long-click listener, and does nothing when
            // the list has none.
            if (t.getParent() instanceof AdapterView<?> list && !(hold ? t.isLongClickable() : t.hasOnClickListeners())) { // a row with its own listener takes the touch itself
                int pos = list.getPositionForView(t);
                if (!hold) list.performItemClick(t, pos, list.getItemIdAtPosition(pos));
                else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, t, pos, list.getItemIdAtPosition(pos));
                return;
            }
            // The first holder that can take the tap or hold becomes the target; a disabled holder
            // fails the command.
            if (hold ? t.isLongClickable() : t.isClickable()) { if (!t.isEnabled()) throw new Oops("disabled: " + key); v = t; break; }
        }
        if (hold) { v.performLongClick(); return; }
        if (v.isClickable()) { v.performClick(); return; }
        // With no clickable holder, a touch is made at the view's centre in window coordinates; a
        // 200×50 view at (40, 100) is touched at (140, 125).
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Down and up share one time, so the touch reads as a tap rather than a press.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
    }

    /** A finger drag across the view's middle, in steps, towards down, up, left or right. */
    private void swipe(View v, String direction) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        float dx = switch (direction) { case "left" -> -1; case "right" -> 1; case "up", "down" -> 0; default -> throw new Oops("no direction " + direction); };
        float dy = direction.equals("down") ? 1 : direction.equals("up") ? -1 : 0;
        // The drag covers 80% of the view's width when horizontal and of its height when vertical;
        // a 500-pixel-tall list swiped down moves 400 pixels.
        float reach = (dx != 0 ? v.getWidth() : v.getHeight()) * 0.8f;
        long down = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves at tenths of the reach (40, 80 … 400 in the example above), each after a 16 ms
        // frame with no real sleep, so the app sees the finger move over time.
        for (int i = 1; i <= 10; i++) {
            frames(1, 16, 0);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * reach * i / 10, y + dy * reach * i / 10, 0));
        }
        // The finger lifts at the full reach.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx * reach, y + dy * reach, 0));
    }

    /**
     * Compares the text of each position's freshly built adapter view, or the item's string when
     * that view is not a TextView; the match is exact and case-sensitive, and the first match is
     * selected.
     */
    private void select(Spinner s, String text) {
        for (int i = 0; i < s.getCount(); i++)
            if (text.equals(s.getAdapter().getView(i, null, s) instanceof TextView t ? t.getText().toString() : String.valueOf(s.getItemAtPosition(i)))) { s.setSelection(i); return; }
        throw new Oops("no item " + text + " in the spinner");
    }

    /** The support action mode of the top activity, found in its AppCompat delegate. */
    private ActionMode actionMode() throws Exception {
        // Only AppCompat activities have a support action mode; the others get null.
        if (!(top() instanceof AppCompatActivity a)) return null;
        // The delegate's class and its superclasses are searched for the first field of type
        // ActionMode, whose value is null while no action mode is active.
        for (Class<?> c = a.getDelegate().getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getType() == ActionMode.class) { f.setAccessible(true); return (ActionMode) f.get(a.getDelegate()); }
        return null;
    }

    /** The visible menu items a tap can reach, with their menus: the action mode's when one is active, else the
     *  toolbars' (the action bar is one) or the plain options menu. */
    private Map<MenuItem, Menu> menuItems() throws Exception {
        List<Menu> menus = new ArrayList<>();
        ActionMode mode = actionMode();
        // An active action mode hides the toolbars' menus.
        if (mode != null) menus.add(mode.getMenu());
        else walk(top().getWindow().getDecorView(), 0, (v, depth) -> v instanceof Toolbar t && menus.add(t.getMenu()));
        // The plain options menu is used only when no toolbar was found.
        if (menus.isEmpty() && shadowOf(top()).getOptionsMenu() != null) menus.add(shadowOf(top()).getOptionsMenu());
        Map<MenuItem, Menu> items = new LinkedHashMap<>();
        // An index loop, because submenus are appended while the loop runs and are then visited
        // after their parents.
        for (int m = 0; m < menus.size(); m++)
            for (int i = 0; i < menus.get(m).size(); i++) {
                MenuItem item = menus.get(m).getItem(i);
                // An invisible item is left out together with its submenu.
                if (!item.isVisible()) continue;
                // Each item is kept with the menu that holds it, which the "menu" command needs to
                // perform the item.
                items.put(item, menus.get(m));
                if (item.hasSubMenu()) menus.add(item.getSubMenu());
            }
        return items;
    }

    private void print(String after) throws Exception {
        StringBuilder s = new StringBuilder(), menu = new StringBuilder();
        // The stack from the bottom up, as in "MainActivity > AccountsActivity".
        for (Entry e : stack) s.append(s.length() == 0 ? "" : " > ").append(e.c.get().getClass().getSimpleName());
        System.out.println("\n=== after: " + after + "\nactivity: " + s);
        // Two spaces of indentation for each level, starting at one level, so top-level views are
        // indented two spaces.
        BiPredicate<View, Integer> printer = (v, depth) -> { String line = describe(v); if (line != null) System.out.println("  ".repeat(depth + 1) + line); return line != null; };
        walk(top().getWindow().getDecorView(), 0, printer);
        Dialog d = dialog();
        // The dialog and the popup are printed after the activity's own views.
        if (d != null) { System.out.println("dialog:"); walk(d.getWindow().getDecorView(), 0, printer); }
        if (popup() != null) { System.out.println("popup:"); walk(popup().getContentView().getRootView(), 0, printer); }
        for (MenuItem item : menuItems().keySet())
            menu.append(" [").append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append(item.isCheckable() ? (item.isChecked() ? " x" : " _") : "").append(item.hasSubMenu() ? " >" : "").append("]");
        ActionMode mode = actionMode();
        System.out.println((mode != null ? "action mode \"" + mode.getTitle() + "\" menu:" : "menu:") + menu);
        // Only the latest toast's text is shown, even when several were shown since the previous
        // print.
        if (ShadowToast.shownToastCount() != toasts) System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        toasts = ShadowToast.shownToastCount();
    }

    /** One line for a view with an id, a text or a description; null for a bare container. */
    private static String describe(View v) {
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        String id = idName(v);
        // A view is worth a line when it has an id, can be clicked, has a content description or
        // shows text.
        boolean worth = id != null || v.isClickable() || v.getContentDescription() != null;
        if (id != null) sb.append(" #").append(id);
        if (v instanceof CompoundButton c) sb.append(c.isChecked() ? " [x]" : " [ ]");
        // Because EditText is a TextView, its hint is shown only while it holds no text.
        if (v instanceof TextView t && t.getText().length() > 0) { sb.append(" \"").append(t.getText().toString().replace("\n", "\\n")).append('"'); worth = true; }
        else if (v instanceof EditText t && t.getHint() != null) sb.append(" hint=\"").append(t.getHint()).append('"');
        if (v instanceof Spinner s) sb.append(" selected=\"").append(s.getSelectedView() instanceof TextView t ? t.getText() : s.getSelectedItem()).append('"');
        // A determinate bar is shown as, for example, "progress=3/10".
        if (v instanceof ProgressBar p && !p.isIndeterminate()) sb.append(" progress=").append(p.getProgress()).append('/').append(p.getMax());
        if (v.getContentDescription() != null) sb.append(" desc=\"").append(v.getContentDescription()).append('"');
        if (!v.isEnabled()) sb.append(" (disabled)");
        return worth ? sb.toString() : null;
    }

    private static String idName(View v) {
        // Resource ids carry a package in their top byte, while ids made by View.generateViewId
        // stay below 0x01000000 and so have none. A failed lookup also gives null.
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) return null; // not a resource id
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { return null; }
    }
}
