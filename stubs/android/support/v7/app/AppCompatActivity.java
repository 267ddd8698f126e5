// Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7, not to be had as a jar):
// the framework Activity, whose action bar comes from the activity's theme.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * The framework action bar; null when the theme has none.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
