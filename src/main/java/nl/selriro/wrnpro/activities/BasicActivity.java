/*
 * Base for the app's activities: onCreate stores the activity as ctx and act, creates a Settings
 * for it and keeps the launching intent's extras in bundle for subclasses to read.
 */
package nl.selriro.wrnpro.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.instellingen.Settings;

public class BasicActivity extends Activity {
    protected Settings          settings;
    protected Context ctx;
    protected Activity act;
    protected Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	F.setScreenColor(this);
        super.onCreate(savedInstanceState);
        ctx = this;
        act = this;
        settings = new Settings(this);
        // Null when the intent carries no extras; subclasses treat null as a start without
        // parameters.
        bundle = getIntent().getExtras();
    }
}
