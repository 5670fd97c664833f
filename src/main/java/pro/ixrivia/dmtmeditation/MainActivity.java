/*
 * Concrete activity with no members, relying entirely on BaseActivity.
 */
package pro.ixrivia.dmtmeditation;

import activity.BaseActivity;

public final class MainActivity extends BaseActivity {
}
