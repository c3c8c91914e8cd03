/*
 * Shows the raw whatsnew text resource as a vertical list of TextViews, one per line. Lines that
 * start with "*" become bold headings with extra top padding and the asterisk removed; every other
 * line, empty ones included, gets a "- " prefix. With the dark theme the scroll view gets a grey
 * background.
 */
package nl.selriro.wrnpro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.selriro.wrnpro.activities.BasicActivity;

public class WhatsNew extends BasicActivity {
	@Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.whatsnew);

    if (settings.darkThemeSelected()) {
      ScrollView scroll = findViewById(R.id.scroll);
      scroll.setBackgroundColor(getResources().getColor(R.color.grijs_5));
    }
    maakTekst();
	}

  //---------------------------------------------------------------------
  private void maakTekst() {
    String message;
    LinearLayout info = findViewById(R.id.info);
	  InputStream inputStream = getResources().openRawResource(R.raw.whatsnew);
	  BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

	  try {
		  // Reads until readLine returns null at the end of the resource; each line becomes its
		  // own view, added in file order.
		  while ((message = in.readLine()) != null)	{
		  	TextView tv = new TextView(this);

        // regels die met een * beginnen worden vet als kopje getoond
        if ((message.length() > 0) && (message.startsWith("*"))) {
          tv.setPadding(3,15,0,5);
          tv.setTypeface(null, Typeface.BOLD);
          message = message.substring(1);
        }        
        else {
          message = "- " + message;
        }

		  	tv.setText(message);
			  info.addView(tv);
		  }
		} catch (IOException e) {
      // A read error is logged and reading stops; lines already added stay on screen.
      F.debugLog(ctx, "whatsnew", e);
		}

  }
}
