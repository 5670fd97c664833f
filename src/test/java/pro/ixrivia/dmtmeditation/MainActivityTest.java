package pro.ixrivia.dmtmeditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityUnderTheManifestPackage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("pro.ixrivia.dmtmeditation", activity.getPackageName());
        assertTrue(activity.findViewById(android.R.id.content).isShown());
        System.out.println("Started " + activity.getComponentName().flattenToShortString() + ", showing "
                + activity.getWindow().getDecorView().getWidth() + "x" + activity.getWindow().getDecorView().getHeight());
    }
}
