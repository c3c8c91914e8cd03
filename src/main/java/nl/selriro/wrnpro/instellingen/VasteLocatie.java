package nl.selriro.wrnpro.instellingen;

import android.app.Activity;

// TODO placeholder, being written
public class VasteLocatie extends Activity {

}
