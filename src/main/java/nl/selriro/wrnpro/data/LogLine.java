/*
 * A row that shows one log file name with a mail icon. Tapping the icon zips the backup, log and
 * tlog files whose names contain that name, then opens an email chooser with the zip attached.
 * Only the two-argument constructor builds the views; the one-argument constructor leaves the row
 * empty.
 */
package nl.selriro.wrnpro.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.instellingen.Settings;

public class LogLine extends RelativeLayout {

    private final Context ctx;
    private final Settings settings;

    public LogLine(Context context) {
        super(context);
        ctx = context;
        settings = new Settings(context);
    }

    public LogLine(Context context, String logFile) {
        super(context);
        ctx = context;
        settings = new Settings(context);
        initializeViews(logFile);
    }

    /**
     * If no inflater service is returned, the row stays empty and gets no click handler.
     */
    private void initializeViews(String logFile) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.log_line, this);
            TextView tvLogFile = findViewById(R.id.tvLogfile);
            tvLogFile.setText(logFile);
            ImageView ivMail = findViewById(R.id.ivMail);
            ivMail.setTag(logFile);
            ivMail.setOnClickListener(v -> sendEmail(logFile));
        }
    }

    /**
     * "gps_" and ".zip" are passed as the filter to the three file lookups. From what those
     * lookups return, a file is kept when its name contains logFile anywhere, so a short logFile
     * can match several files.
     */
    private void sendEmail(String logFile) {
        String zipFile = F.getDir(ctx, "temp") + "logs-" + logFile + ".zip";
        ArrayList<String> filter = new ArrayList<String>();
        filter.add("gps_");
        filter.add(".zip");
        ArrayList<File> files = new ArrayList<File>();
        files.addAll(F.getLogFiles(ctx, "backup", filter));
        files.addAll(F.getLogFiles(ctx, "log", filter));
        files.addAll(F.getLogFiles(ctx, "tlog", filter));
        ArrayList<File> selected = new ArrayList<File>();
        for (File file : files) {
            if (file.getName().contains(logFile)) {
                selected.add(file);
            }
        }
        F.zipFiles(ctx, selected, zipFile);
        // The body carries the user name, the log name labelled as the date, and the Android
        // release, SDK level, brand and model.
        String naam = settings.getUserName() + " ; " + ctx.getString(R.string.DATE) + ": " + logFile;

        String message = naam + "\nAndroid versie: " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")";
        message += "\nDevice: " + Build.BRAND + " " + android.os.Build.MODEL;

        File f = new File(zipFile);
        Uri uri = F.uriFromFile(ctx, f);

        // The message/rfc822 type steers the chooser toward email apps. The mail goes to the
        // address stored in settings, with the zip's file name as subject.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{settings.getEmailAdress()});
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, f.getName());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        ctx.startActivity(Intent.createChooser(emailIntent, ctx.getString(R.string.SEND_EMAIL_WITH)));
    }

}
