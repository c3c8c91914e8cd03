package nl.selriro.wrnpro;

import android.app.Activity;

// TODO placeholder, being written
public class Contributes extends Activity {

}
