/*
 * Tracks which screen the user is on (an activity, a navigation or pager fragment, an open drawer,
 * a dialog or a popup menu) and reports each change through notifyScreenChanged to EventLogger.
 * All state is static and shared: current holds the last screen, and every detector compares
 * against it and replaces it. Dialogs and menus carry a background screen to return to when they
 * close. updateScreenFromViews drives view-based detection: it gathers the activity's windows,
 * runs popup detection when enabled, then restores the background, leaves an open overlay alone,
 * or tries drawer and then fragment detection. onActivityShown and reportManualScreen set current
 * directly, and isSameScreen decides the replaceWithPrevious flag on new screens.
 */
package app.recording;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.server.model.request.DeviceScreenType;

public abstract class ScreenObserver {
    /**
     * Last screen announced or restored. Every detector reads it to compare identifiers and then
     * replaces it; it is a plain static field with no locking.
     */
    public static DeviceScreenHolder current;
    public static final Set<String> ignoredClasses = Collections.synchronizedSet(new HashSet<>());
    /**
     * Start of the popup delay. The first isPopupTimeoutElapsed call sets it, and
     * detectPopupScreen resets it to null only when it sees one window or none.
     */
    public static AtomicLong lastChangeTime = null;
    /**
     * Last ignored class name that was logged, so a run of checks on one ignored screen writes a
     * single log line.
     */
    public static String ignoredScreen = null;
    /**
     * Popup and dialog detection stays off until setPopupEnabled(true); while it is off,
     * isModalOrMenuActive always returns false.
     */
    public static final AtomicBoolean popupEnabled = new AtomicBoolean(false);
    /**
     * Drawer and fragment detection in updateScreenFromViews run only while this is true, which it
     * is by default.
     */
    public static final AtomicBoolean navigationEnabled = new AtomicBoolean(true);
    public static String heldScreen = null;
    public static WindowInfo rootInfo = null;

    public static void initRootInfo(Context context) {
        rootInfo = DataUtils.getViewRoot(context);
    }

    public static WindowInfo getRootInfo() {
        return rootInfo;
    }

    public static void setHeldScreen(String screenName) {
        heldScreen = screenName;
    }

    public static void flushHeldScreen() {
        if (heldScreen == null) {
            return;
        }
        UserXLog.logInfoTagged("DeviceScreenObserverService", "Registering holded screen: " + heldScreen);
        reportManualScreen(heldScreen);
        // The held name is cleared even when reportManualScreen drops it because recording is not
        // allowed.
        heldScreen = null;
    }

    /**
     * Announces a screen only when its identifier differs from the current one, so repeated
     * detection of the same screen stays silent. The new identifier must not be null, since equals
     * is called on it.
     */
    public static void updateScreen(DeviceScreenHolder screenHolder) {
        DeviceScreenHolder deviceScreenHolder = current;
        String id = deviceScreenHolder == null ? null : deviceScreenHolder.getIdentifier();
        if (!screenHolder.getIdentifier().equals(id)) {
            // The flag is computed against the old screen, before current is replaced.
            screenHolder.setReplaceWithPrevious(isSameScreen(current, screenHolder));
            current = screenHolder;
            notifyScreenChanged(screenHolder);
        }
    }

    public static void setNavigationEnabled(boolean enabled) {
        navigationEnabled.set(enabled);
    }

    public static void setPopupEnabled(boolean enabled) {
        popupEnabled.set(enabled);
    }

    /**
     * Reads current once into a local, so the null check and getType see the same object even if
     * another call replaces current.
     */
    public static boolean isDrawerScreenActive() {
        DeviceScreenHolder deviceScreenHolder = current;
        return deviceScreenHolder != null && DeviceScreenType.DRAWER_LAYOUT == deviceScreenHolder.getType();
    }

    /**
     * Names accumulate across calls and are matched by simple name, so same-named classes in
     * different packages are all ignored. Passing nothing or null clears the set.
     */
    public static void setIgnoredScreens(Class<?>... classes) {
        if (classes != null && classes.length != 0) {
            for (Class<?> clazz : classes) {
                ignoredClasses.add(clazz.getSimpleName());
            }
            return;
        }
        ignoredClasses.clear();
    }

    /**
     * Like the other entry points, this proceeds only when Recorder.isSessionRecordingAllowed()
     * returns true. The identity string of the activity becomes the screen identifier.
     */
    public static void onActivityShown(Activity activity) {
        if (!Recorder.isSessionRecordingAllowed()) {
            return;
        }
        String className = activity.getClass().getSimpleName();
        if (isIgnoredScreen(className)) {
            return;
        }
        // Unlike updateScreen, this announces the activity even when it matches the current
        // screen, and it does not set replaceWithPrevious.
        DeviceScreenHolder screenHolder = new DeviceScreenHolder(activity.toString(), activity.getTitle() == null ? null : activity.getTitle().toString(), className, DeviceScreenType.ACTIVITY, TimeUtils.elapsedRealtime());
        current = screenHolder;
        notifyScreenChanged(screenHolder);
    }

    public static void updateScreenFromViews(Activity activity, List<WindowInfo> info) {
        if (!Recorder.isSessionRecordingAllowed()) {
            return;
        }
        // The activity's windows are appended to the caller's list, which popup detection then
        // scans. Drawer detection uses only the freshly collected windows.
        List<WindowInfo> filteredInfo = MetricsReader.collectWindows(activity);
        info.addAll(filteredInfo);
        // Overlay state is sampled before and after popup detection, because detectPopupScreen may
        // replace current.
        boolean isShown = isModalOrMenuActive();
        // The background is captured now, because detectPopupScreen may already have swapped
        // current back to it without announcing.
        DeviceScreenHolder background = current == null ? null : current.getBackgroundScreen();
        if (popupEnabled.get()) {
            // Any exception from the popup scan is swallowed, so the rest of the update still
            // runs.
            try {
                detectPopupScreen(info);
            } catch (Exception e) {
            }
        }
        boolean newIsShown = isModalOrMenuActive();
        // A dialog or menu that was open and has now closed hands the screen back to its
        // background, announced with a fresh tick. Example: current is AlertDialog_12 over
        // MainActivity; the dialog closes, detectPopupScreen sees one window, and MainActivity is
        // announced here.
        if (isShown && !newIsShown && background != null) {
            DeviceScreenHolder screenHolder = new DeviceScreenHolder(background.getIdentifier(), background.getTitle(), background.getClassName(), background.getType(), TimeUtils.elapsedRealtime());
            current = screenHolder;
            notifyScreenChanged(screenHolder);
        } else if (newIsShown) {
        } else {
            // While an overlay stays open, this branch does not run. An open drawer counts as the
            // screen, so fragment detection is skipped while a drawer is open.
            if (navigationEnabled.get() && detectDrawerScreen(filteredInfo)) {
                return;
            }
            if (navigationEnabled.get()) {
                detectFragmentScreen();
            }
        }
    }

    /**
     * Logs only when the ignored name differs from the last one logged.
     */
    public static boolean isIgnoredScreen(String name) {
        boolean ignored = ignoredClasses.contains(name);
        if (ignored && !DataUtils.safeEquals(ignoredScreen, name)) {
            ignoredScreen = name;
            UserXLog.logInfoTagged("DeviceScreenObserverService", "Ignore screen with class: " + name);
        }
        return ignored;
    }

    public static void detectFragmentScreen() {
        Object fragmentManager = FragmentTracker.getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        // A null or non-list result from getFragments, or an empty list, ends detection without a
        // report.
        Object fragmentList = ReflectionUtils.invokeMethod(fragmentManager, "getFragments");
        if (!(fragmentList instanceof List)) {
            return;
        }
        List<?> list = (List<?>) fragmentList;
        if (list.isEmpty()) {
            return;
        }
        // The topmost fragment is checked first for a navigation controller.
        Object screen = list.get(list.size() - 1);
        Object navController = ReflectionUtils.getFieldValue("mNavController", screen);
        if (navController != null) {
            Object currentDestination = ReflectionUtils.invokeMethod(navController, "getCurrentDestination");
            if (currentDestination != null) {
                Object className = ReflectionUtils.getFieldValue("mClassName", currentDestination);
                if (className != null) {
                    String clsName = (String) className;
                    // "com.app.HomeFragment" is reported as "HomeFragment".
                    int index = clsName.indexOf('.');
                    String clsNameToReport = index >= 0 ? clsName.substring(clsName.lastIndexOf('.') + 1) : clsName;
                    // An ignored destination does not end the search; control falls through to the
                    // pager and visibility checks below.
                    if (!isIgnoredScreen(clsNameToReport)) {
                        Object destinationId = ReflectionUtils.getFieldValue("mId", currentDestination);
                        Object label = ReflectionUtils.getFieldValue("mLabel", currentDestination);
                        // The destination id is appended with no separator. For example, class
                        // com.app.HomeFragment with id 7 gives NavHostFragment_HomeFragment7, so
                        // each destination counts as a distinct screen.
                        DeviceScreenHolder screenHolder = new DeviceScreenHolder("NavHostFragment_" + clsNameToReport + (destinationId == null ? "" : destinationId), label == null ? null : (String) label, clsNameToReport, DeviceScreenType.FRAGMENT, TimeUtils.elapsedRealtime());
                        updateScreen(screenHolder);
                        return;
                    }
                }
            }
        }
        Object viewPager = ReflectionUtils.getFieldValue("mContainer", screen);
        Object screenId;
        if (viewPager != null && (screenId = ReflectionUtils.getFieldValue("mCurItem", viewPager)) != null) {
            // inside a pager the fragment of the current page is the screen
            int currentItemId = (Integer) screenId;
            Object objectList = ReflectionUtils.getFieldValue("mItems", viewPager);
            // Reset so that nothing is reported when no pager item has the current position.
            screen = null;
            if (objectList instanceof List) {
                for (Object nextObject : (List<?>) objectList) {
                    Object pos = ReflectionUtils.getFieldValue("position", nextObject);
                    if (pos != null && currentItemId == (Integer) pos) {
                        screen = ReflectionUtils.getFieldValue("object", nextObject);
                        break;
                    }
                }
            }
        } else {
            // otherwise the first visible fragment, falling back to the topmost one
            for (Object fragment : list) {
                Object isVisible = ReflectionUtils.invokeMethod(fragment, "isVisible");
                if (isVisible != null && (Boolean) isVisible) {
                    screen = fragment;
                    break;
                }
            }
        }
        // Pager and plain fragments use the fragment's toString() as identifier, so two instances
        // whose strings differ count as different screens.
        if (screen == null || isIgnoredScreen(screen.getClass().getSimpleName())) {
            return;
        }
        updateScreen(new DeviceScreenHolder(screen.toString(), null, screen.getClass().getSimpleName(), DeviceScreenType.FRAGMENT, TimeUtils.elapsedRealtime()));
    }

    /**
     * Returns true whenever a drawer is open, even when it is already current and nothing is
     * announced. The caller uses this result to skip fragment detection.
     */
    public static boolean detectDrawerScreen(List<WindowInfo> infoList) {
        if (infoList.isEmpty()) {
            return false;
        }
        // A null class ends detection with false, because no DrawerLayout can then be found.
        Class<?> clazz = ReflectionUtils.loadClass("androidx.drawerlayout.widget.DrawerLayout");
        if (clazz == null) {
            return false;
        }
        // Only the first window is searched for a DrawerLayout.
        View rootView = infoList.get(0).getView();
        View drawerLayout = MetricsReader.findViewOfType(rootView, clazz);
        if (drawerLayout == null) {
            return false;
        }
        Object result = ReflectionUtils.invokeMethod(drawerLayout, "hasVisibleDrawer");
        if (result == null || !((Boolean) result).booleanValue()) {
            return false;
        }
        String className = clazz.getSimpleName();
        // The id joins the class name and the view id, for example DrawerLayout_-1 for a view
        // without an id.
        String id = className + "_" + drawerLayout.getId();
        DeviceScreenHolder screenHolder = current;
        // With no current screen there is nothing to compare against, so replaceWithPrevious is
        // not set.
        if (screenHolder == null) {
            screenHolder = new DeviceScreenHolder(id, null, className, DeviceScreenType.DRAWER_LAYOUT, TimeUtils.elapsedRealtime());
        } else if (screenHolder.getIdentifier().equals(id)) {
            return true;
        } else {
            screenHolder = new DeviceScreenHolder(id, null, className, DeviceScreenType.DRAWER_LAYOUT, TimeUtils.elapsedRealtime());
            screenHolder.setReplaceWithPrevious(isSameScreen(current, screenHolder));
        }
        current = screenHolder;
        notifyScreenChanged(screenHolder);
        return true;
    }

    public static void detectPopupScreen(List<WindowInfo> infoList) {
        // With one window or none, no overlay can be open. The timer resets and, if current sits
        // on a background, current is set back to that background without announcing it;
        // updateScreenFromViews does the announcing.
        if (infoList.size() <= 1) {
            lastChangeTime = null;
            if (current != null && current.getBackgroundScreen() != null) {
                DeviceScreenHolder screenHolder = current.getBackgroundScreen();
                // A background without a type is restored as an activity.
                current = new DeviceScreenHolder(screenHolder.getIdentifier(), screenHolder.getTitle(), screenHolder.getClassName(), screenHolder.getType() == null ? DeviceScreenType.ACTIVITY : screenHolder.getType(), TimeUtils.elapsedRealtime());
            }
            return;
        }
        AtomicInteger counter = null;
        String title = null;
        DeviceScreenType popupType = null;
        for (WindowInfo info : infoList) {
            Rect bounds = info.getFrame();
            // Windows whose left or top edge is at zero or less are skipped, which passes over
            // full-screen windows anchored at 0,0.
            if (bounds.left <= 0 || bounds.top <= 0) {
                continue;
            }
            View view = info.getView();
            // The first sighting only starts the timer and returns false. A later scan, more than
            // 100 ms after that start, reports the menu, and the loop stops either way.
            if (MetricsReader.isPopupView(view)) {
                if (isPopupTimeoutElapsed()) {
                    popupType = DeviceScreenType.MENU;
                    counter = new AtomicInteger(0);
                    MetricsReader.countViews(view, counter);
                    title = "PopupMenu";
                }
                // a menu shown before the timeout ends the search without a result
                break;
            }
            // Other windows are read through their mWindow field. The first active window whose
            // decor view holds a TextView is taken as a dialog, titled by that TextView's text.
            Object mWindowRaw = ReflectionUtils.getFieldValue("mWindow", view);
            if (mWindowRaw == null) {
                continue;
            }
            Window window = (Window) mWindowRaw;
            if (!window.isActive()) {
                // an inactive window ends the search without a result
                break;
            }
            View rootView = window.peekDecorView();
            if (rootView == null) {
                continue;
            }
            View textViewRaw = MetricsReader.findViewOfType(rootView, TextView.class);
            if (textViewRaw == null) {
                continue;
            }
            popupType = DeviceScreenType.MODAL;
            title = ((TextView) textViewRaw).getText().toString();
            counter = new AtomicInteger(0);
            MetricsReader.countViews(rootView, counter);
            break;
        }
        // A popup or dialog with zero counted views is not reported.
        if (counter != null && counter.get() == 0) {
            return;
        }
        // title is only set together with counter, so counter is not null in this block.
        if (title != null) {
            String name;
            if (DeviceScreenType.MODAL == popupType) {
                name = "AlertDialog";
            } else {
                name = "Popup";
            }
            // The id is the kind plus the view count; for example, a dialog with 12 views becomes
            // AlertDialog_12, so equal counts give equal ids.
            String id = name + "_" + counter.get();
            DeviceScreenHolder screenHolder;
            if (current == null) {
                screenHolder = new DeviceScreenHolder(id, title, id, popupType, TimeUtils.elapsedRealtime());
            } else if (current.getIdentifier().equals(id)) {
                return;
            } else {
                DeviceScreenHolder background;
                // Stacked overlays point at the first screen beneath them rather than at each
                // other, so closing them returns to that screen.
                if (current.getBackgroundScreen() == null) {
                    background = current;
                } else {
                    background = current.getBackgroundScreen();
                }
                screenHolder = new DeviceScreenHolder(id, title, id, popupType, background, TimeUtils.elapsedRealtime());
                screenHolder.setReplaceWithPrevious(isSameScreen(current, screenHolder));
            }
            current = screenHolder;
            notifyScreenChanged(screenHolder);
        }
    }

    /**
     * The first call records the wall-clock time and returns false. Later calls return true once
     * more than 100 ms have passed since that time: recorded at 5000, a call at 5050 gives false
     * and a call at 5150 gives true. The mark is never refreshed here.
     */
    public static boolean isPopupTimeoutElapsed() {
        long now = System.currentTimeMillis();
        AtomicLong changeTime = lastChangeTime;
        if (changeTime == null) {
            lastChangeTime = new AtomicLong(now);
            return false;
        } else if (now - changeTime.get() > 100) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isModalOrMenuActive() {
        if (!popupEnabled.get()) {
            return false;
        }
        DeviceScreenHolder deviceScreenHolder = current;
        if (deviceScreenHolder == null) {
            return false;
        }
        if (DeviceScreenType.MODAL == deviceScreenHolder.getType() || DeviceScreenType.MENU == deviceScreenHolder.getType()) {
            return true;
        }
        return false;
    }

    public static boolean isSameScreen(DeviceScreenHolder left, DeviceScreenHolder right) {
        if (left == null || right == null) {
            return false;
        }
        // Class names decide when left is manual and right is not, when both are manual, or when
        // the ticks are more than 500 apart. Otherwise the screens match when both or neither are
        // overlays. Example: an automatic activity at tick 1000 and an automatic drawer at 1200
        // differ by 200, so the overlay check gives false.
        if ((left.isManual() && !right.isManual()) || ((left.isManual() == right.isManual() && (left.isManual() || right.isManual())) || Math.abs(right.getSystemTick() - left.getSystemTick()) > 500)) {
            return DataUtils.safeEquals(left.getClassName(), right.getClassName());
        }
        return isOverlayScreen(left) == isOverlayScreen(right);
    }

    /**
     * Drawers, menus and modals count as overlays; everything else, including a null type, does
     * not.
     */
    public static boolean isOverlayScreen(DeviceScreenHolder screenHolder) {
        DeviceScreenType type = screenHolder.getType();
        return DeviceScreenType.DRAWER_LAYOUT == type || DeviceScreenType.MENU == type || DeviceScreenType.MODAL == type;
    }

    /**
     * Only the class name, title, type and manual flag reach EventLogger; the identifier serves
     * only for change detection here.
     */
    public static void notifyScreenChanged(DeviceScreenHolder screenHolder) {
        UserXLog.logInfoTagged("DeviceScreenObserverService", "screen changed: " + screenHolder.toString());
        EventLogger.logScreenChange(screenHolder.getClassName(), screenHolder.getTitle(), screenHolder.getType(), screenHolder.isManual());
    }

    /**
     * A manual screen takes the type and background of the current one, or is an activity when
     * nothing is current. Its name serves as identifier, title and class name.
     */
    public static void reportManualScreen(String screenName) {
        if (!Recorder.isSessionRecordingAllowed()) {
            return;
        }
        if (screenName == null || screenName.isEmpty()) {
            UserXLog.logInfoTagged("DeviceScreenObserverService", "ignore manual screen, title is empty");
            return;
        }
        DeviceScreenHolder holder = current;
        if (holder == null) {
            holder = new DeviceScreenHolder(screenName, screenName, screenName, DeviceScreenType.ACTIVITY, TimeUtils.elapsedRealtime());
        } else {
            holder = new DeviceScreenHolder(screenName, screenName, screenName, holder.getType(), current.getBackgroundScreen(), TimeUtils.elapsedRealtime());
        }
        holder.setManual(true);
        holder.setReplaceWithPrevious(isSameScreen(current, holder));
        current = holder;
        notifyScreenChanged(holder);
    }

    /**
     * After this, the next detected screen always counts as a change, and isSameScreen gets null,
     * so replaceWithPrevious is false.
     */
    public static void clearCurrentScreen() {
        current = null;
    }
}
