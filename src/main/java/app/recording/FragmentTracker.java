/*
 * Tracks the top fragment of an activity's support fragment manager by reflection and estimates
 * whether that fragment is still animating in. updateFragmentManager must run first to store the
 * manager. findTopFragment then reads the last entry of the manager's fragment list and starts a
 * new timed entry whenever that fragment changes. isAnimating compares the time since that start
 * with the fragment's animation duration.
 */
package app.recording;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.List;

public abstract class FragmentTracker {
    public static StreamEntry lastFragment;
    public static long defaultDuration = 150L;
    public static Object fragmentManager;

    /**
     * Prefers the duration of an animation running on the fragment's view; otherwise it loads the
     * animation resource stored in mAnimationInfo.mNextAnim. Both sources add 100 ms, so a 300 ms
     * animation yields 400, and -1 means neither source was found.
     */
    public static long getAnimationDuration(Object fragment, Activity activity) {
        long duration = -1;
        try {
            View view = (View) ReflectionUtils.getFieldValue("mView", fragment);
            if (view != null && view.getAnimation() != null) {
                duration = view.getAnimation().getDuration();
            }
        } catch (Exception ignore) { }
        if (duration != -1) {
            return duration + 100;
        }
        if (fragment == null) {
            return duration;
        }
        try {
            Object anInfo = ReflectionUtils.getFieldValue("mAnimationInfo", fragment);
            if (anInfo == null) {
                return duration;
            }
            Object anim = ReflectionUtils.getFieldValue("mNextAnim", anInfo);
            if (anim == null) {
                return duration;
            }
            if (activity == null) {
                return duration;
            }
            Animation animation = AnimationUtils.loadAnimation(activity, (Integer) anim);
            duration = animation.getDuration() + 100;
        } catch (Exception ignore) { }
        return duration;
    }

    public static void clear() {
        lastFragment = null;
        fragmentManager = null;
        UserXLog.logInfoTagged("FragmentsService", "clear fragments data holder");
    }

    /**
     * The duration is resolved once per entry and stored through setDuration, with -1 meaning
     * unresolved. It falls back to defaultDuration. Example: duration 400 and 250 ms since
     * getStartTime() means it is animating.
     */
    public static boolean isAnimating(Activity activity) {
        boolean animating = false;
        Object fragment = findTopFragment();
        if (lastFragment == null) {
            return animating;
        }
        long animationTime = System.currentTimeMillis() - lastFragment.getStartTime();
        long duration = lastFragment.getDuration();
        if (duration == -1L) {
            duration = getAnimationDuration(fragment, activity);
            duration = duration == -1L ? defaultDuration : duration;
            lastFragment.setDuration(duration);
        }
        if (animationTime < duration) {
            animating = true;
        }
        return animating;
    }

    public static Object getFragmentManager() {
        return fragmentManager;
    }

    public static void updateFragmentManager(Activity activity) {
        // clear also drops lastFragment, so timing starts over for the new activity.
        clear();
        // Found by reflection, so only activities that expose getSupportFragmentManager get a
        // manager; for any other activity the state stays cleared.
        Object fm = ReflectionUtils.invokeMethod(activity, "getSupportFragmentManager");
        if (fm == null) {
            clear();
        } else {
            fragmentManager = fm;
        }
    }

    public static Object findTopFragment() {
        Object topFragment = null;
        Object fm = getFragmentManager();
        if (fm == null) {
            return topFragment;
        }
        Object result = ReflectionUtils.invokeMethod(fm, "getFragments");
        if (!(result instanceof List)) {
            return topFragment;
        }
        List<?> fragments = (List<?>) result;
        if (!fragments.isEmpty()) {
            // The last entry in the list is taken as the top fragment.
            topFragment = fragments.get(fragments.size() - 1);
            String fragmentName = topFragment.toString();
            // Fragments are compared by toString. A new name replaces the entry and restarts its
            // timer, while the same name keeps the first start time and any duration already
            // resolved.
            if (lastFragment == null || !lastFragment.getName().equals(fragmentName)) {
                lastFragment = new StreamEntry(fragmentName, System.currentTimeMillis());
            }
        }
        return topFragment;
    }
}
