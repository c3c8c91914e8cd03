/*
 * Gathers log files from the backup, log and tlog folders through F.getLogFiles and merges them
 * into one list. If the list is empty, it shows a toast and finishes. Otherwise it walks back day
 * by day from now over two months and adds one LogLine row per day whose formatted date appears in
 * any file name, newest day first.
 */
package nl.selriro.wrnpro.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.LogLine;

public class SendLoggingActivity extends BasicActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_logging);
		addLogfiles();
	}

	private void addLogfiles() {
		// Get all log files
		ArrayList<String> logToInclude = new ArrayList<>();
		logToInclude.add("gps_");
		logToInclude.add(".zip");

		List<File> list = new ArrayList<>(F.getLogFiles(ctx, "backup", logToInclude));
		list.addAll(F.getLogFiles(ctx, "log", logToInclude));
		list.addAll(F.getLogFiles(ctx, "tlog", logToInclude));

		if (list.isEmpty()) {
			ToastCompat.makeText(ctx, R.string.NO_LOGGING_FOUND, ToastCompat.LENGTH_SHORT).show();
			finish();
			return;
		}

		LinearLayout llMain = findViewById(R.id.llMain);

		// Scroll through all dates
		Calendar cal = Calendar.getInstance();

		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -2);

		// Start scrolling
		while (cal.after(last)) {
			String dateString = Constants.df.format(cal.getTime());
			boolean logFound = false;

			for (File f: list) {
				// A plain substring test on the name, so one matching file from any of the three
				// folders is enough for that day.
				if (f.getName().contains(dateString)) {
					logFound = true;
					break;
				}
			}
			if (logFound) {
				LogLine ll = new LogLine(ctx, dateString);
				llMain.addView(ll);
			}

			// Set scroller one day back
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
	}

}
