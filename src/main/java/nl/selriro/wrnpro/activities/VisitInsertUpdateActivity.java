package nl.selriro.wrnpro.activities;

import android.app.Activity;

// TODO placeholder, being written
public class VisitInsertUpdateActivity extends Activity {
  public static boolean visitChanged;
}
