// Stand-in for the Flutter engine's activity (the engine is not part of this project): a plain
// Activity that shows a plain view where the Flutter UI would draw.
package activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(Color.rgb(48, 63, 159));
        setContentView(view);
    }
}
