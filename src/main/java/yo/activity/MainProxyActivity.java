/*
 * onCreate copies the incoming intent with its action, data, extras and flags, and points the copy
 * at MainActivity. It then starts that activity and finishes at once, so the proxy never stays on
 * the back stack.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point that widgets, notifications and shortcuts open: it passes the intent on to
 * MainActivity and closes, so the main screen is reused the same way from every entry.
 */
public class MainProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getIntent());
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
