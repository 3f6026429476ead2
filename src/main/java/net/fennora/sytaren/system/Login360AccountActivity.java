package net.fennora.sytaren.system;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the 360 account sign-in page (a sign-in service this build does not have): it
 * answers at once with no token.
 */
public class Login360AccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers always get RESULT_CANCELED with no data; the page closes before it shows.
        setResult(RESULT_CANCELED);
        finish();
    }
}
