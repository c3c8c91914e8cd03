package nl.selriro.wrnpro.locatie;

import android.app.Activity;

// TODO placeholder, being written
public class GpsPortal extends Activity {

}
