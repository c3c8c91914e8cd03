package nl.selriro.wrnpro.locatie;

import android.app.Activity;

// TODO placeholder, being written
public class MapTypeSetting extends Activity {

}
