package pro.ixrivia.dmtmeditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.recording.EventLogger;
import app.recording.PrefsStore;
import app.recording.Recorder;
import app.recording.SdkTest;

/**
 * The app's start, and the README's example of the SDK at work.
 */
public class MainActivityTest extends SdkTest {

    @Test
    public void launcherStartsMainActivityUnderTheManifestPackage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("pro.ixrivia.dmtmeditation", activity.getPackageName());
        assertTrue(activity.findViewById(android.R.id.content).isShown());
        System.out.println("Started " + activity.getComponentName().flattenToShortString() + ", showing "
                + activity.getWindow().getDecorView().getWidth() + "x" + activity.getWindow().getDecorView().getHeight());
    }

    /**
     * The SDK driven as the app's Flutter side drives it, against the console stand-in: init with a
     * key the console knows, a screen, an event, then the app goes to the background, and Android
     * runs the SDK's jobs.
     */
    @Test
    public void theConsoleReceivesTheSessionOnceTheAppGoesToTheBackground() throws Exception {
        startConsole();
        Recorder.getApi().initialize(app, "demo-key", false);
        runJob(CONFIGS);
        runActivity();
        Recorder.getApi().setScreenName("Breathing");
        Recorder.getApi().trackEvent("meditation_started");
        String session = EventLogger.getCurrentFolder();
        app.onTrimMemory(20);
        runJob(ICON);
        runJob(SESSION);

        String received = console.describe();
        System.out.println("The console received:\n" + received);
        assertTrue(received.contains(session + "/events.stream"));
        assertTrue(received.contains("SCREEN Breathing\n    EVENT meditation_started"));
        assertTrue(received.contains(session + "/screens.bin"));
        assertTrue(received.contains("demo-key/icon.png"));
        assertFalse(PrefsStore.isNeedToUploadAppIcon());
        assertFalse(new File(EventLogger.getFolderPath(session)).exists());
    }
}
