/*
 * Static helpers used across the app: dialogs that report back through a DialogReturner callback
 * or the shared dialogResultText, string and number parsing, distance and point-in-area geometry
 * on coordinates and GeoJSON-style location objects, and storage folders under a wrnpro directory
 * on the storage root chosen in Settings. It also holds the debug, trace and GPS log files,
 * database backups and zip archives, theme and button styling, an HTTP download and a password
 * check. Most methods build a new Settings on each call instead of keeping one. The folder helpers
 * create missing directories as they go. The log writers get their folders through getDir, and
 * getDir logs through debugLog, so the two call each other. The geometry code reads GeoJSON
 * positions as [longitude, latitude].
 */
package nl.selriro.wrnpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.database.ScaleDB;
import nl.selriro.wrnpro.database.ScalecodeDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.database.TrackDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.domein.Entity;
import nl.selriro.wrnpro.domein.Project;
import nl.selriro.wrnpro.instellingen.Settings;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F
{
    /**
     * Drawable ids for the icon argument of the DialogReturner dialogs.
     */
    public static final int IC_INFO = R.drawable.info;
    public static final int IC_ALERT = R.drawable.alert;
    public static final int IC_QUESTION = R.drawable.question;

    /**
     * Value put in Message.what by checkPassword, so a receiving Handler can pick out the password
     * reply from its other messages.
     */
    public static final int PASSWORD_RESULT = 9876;

    /**
     * Shared result slot for textDialog: the OK handler stores the typed text here just before it
     * calls onConfirmDialog, so the caller should read it inside that callback. Each OK overwrites
     * it, and cancelling leaves the previous value in place.
     */
    public static String dialogResultText = "";

    //region notifyDialog en inputDialog
    public static void notifyDialog(final Context context, String title, String message)
    {
        // The context must be an Activity, because pressing OK finishes it. The dialog cannot be
        // cancelled, so back or an outside tap won't close it without finishing the activity. Any
        // exception while building or showing it, for example a ClassCastException from a plain
        // Context, is swallowed and nothing is shown.
        try
        {
            new AlertDialog.Builder(context).setIcon(R.drawable.alert).setTitle(title).setMessage(message).setPositiveButton(R.string.OK, (dialog, which) ->
            {
                // Afsluiten pas na akkoord
                ((Activity) context).finish();
            }).setCancelable(false).show();
        }
        catch (Exception ignored) { }
    }

    public static void infoDialog(final Context context, String title, String message)
    {
        try
        {
            // Same flow as the alert variant of notifyDialog: non-cancellable, and OK finishes the
            // Activity. Only the icon differs.
            new AlertDialog.Builder(context).setIcon(R.drawable.info).setTitle(title).setMessage(message).setPositiveButton(R.string.OK, (dialog, which) ->
            {
                // Afsluiten pas na akkoord
                ((Activity) context).finish();
            }).setCancelable(false).show();
        }
        catch (Exception ignored) { }
    }

    // Dialoog met keuze ja (-1) of nee (0)
    public static void confirmDialog(final DialogReturner caller, final int id, int itemID_icon, int itemID_title, String message)
    {
        // caller has to be both a DialogReturner and an Activity. Yes reports
        // AlertDialog.BUTTON_POSITIVE, which is -1, and No reports 0, both under the given id so
        // one caller can tell several dialogs apart. The dialog is cancellable, so back or an
        // outside tap closes it without any callback.
        try
        {
            new AlertDialog.Builder((Activity) caller).setIcon(itemID_icon).setTitle(itemID_title).setMessage(message).setPositiveButton(R.string.YES,
                    (dialogInterface, i) -> caller.onConfirmDialog(id, AlertDialog.BUTTON_POSITIVE)).setNegativeButton(R.string.NO, (dialog, which) ->
                            caller.onConfirmDialog(id, 0)).show();
        }
        catch (Exception ignored) { }
    }

    public static void notifyDialog(final DialogReturner caller, final int id, int itemID_icon, int itemID_title, String message)
    {
        try
        {
            // Single-button variant: OK reports BUTTON_POSITIVE under id, and cancelling with back
            // sends no callback at all.
            new AlertDialog.Builder((Activity) caller).setIcon(itemID_icon).setTitle(itemID_title).setMessage(message).setPositiveButton(R.string.OK,
                    (dialogInterface, i) -> caller.onConfirmDialog(id, AlertDialog.BUTTON_POSITIVE)).show();
        }
        catch (Exception ignored) { }
    }

    public static void notifyDialog(final DialogReturner caller, final int id, int itemID_icon, String title, String message)
    {
        try
        {
            // Same as the version above, but the title is passed as text instead of a string
            // resource.
            new AlertDialog.Builder((Activity) caller).setIcon(itemID_icon).setTitle(title).setMessage(message).setPositiveButton(R.string.OK, (dialogInterface, i) ->
                    caller.onConfirmDialog(id, AlertDialog.BUTTON_POSITIVE)).show();
        }
        catch (Exception ignored) { }
    }

    public static void okConfirmDialog(final DialogReturner caller, final int id, int itemID_title, int itemID_message)
    {
        // Unlike the other dialogs this one has no try/catch, so a caller that is not an Activity
        // throws at the cast. Because it can't be cancelled, OK is the only way out, and
        // onConfirmDialog is always reached.
        new AlertDialog.Builder((Activity) caller).setIcon(R.drawable.alert).setTitle(itemID_title).setMessage(itemID_message).setPositiveButton(R.string.OK, (
                dialogInterface, i) -> caller.onConfirmDialog(id, AlertDialog.BUTTON_POSITIVE)).setCancelable(false).show();
    }

    // Wordt gebruikt voor alle dialogboxen waarin vrije tekst ingevoerd kan worden
    public static void textDialog(final DialogReturner caller, final int id, int itemID_title, int itemID_message)
    {
        // The EditText is made here so the OK lambda can read it after the dialog closes. There is
        // only an OK button, so dismissing with back gives no callback, and dialogResultText keeps
        // whatever was stored before.
        final Activity activity = (Activity) caller;
        final String okText = "OK";
        final EditText et = new EditText(activity);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(itemID_title);
        alertDialog.setMessage(itemID_message);
        et.setInputType(InputType.TYPE_CLASS_TEXT);

        alertDialog.setView(et);

        alertDialog.setPositiveButton(okText, (dialog, which) ->
        {
            // The text must be stored before the callback runs, because the caller reads
            // dialogResultText from inside onConfirmDialog.
            dialogResultText = et.getText().toString();
            caller.onConfirmDialog(id, Dialog.BUTTON_POSITIVE);
        });

        alertDialog.show();
    }
    //endregion

    //region decimalSeparator
    public static void setDecimalSeperator(DecimalFormat df)
    {
        // Changes the symbols of the given format in place, so it writes '.' as the decimal
        // separator whatever the device locale. Without this a Dutch locale would print 1,5
        // instead of 1.5.
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);
    }
    //endregion

    //region download
    public static String download(Context ctx, String downloadURL)
    {
        // Plain GET with 60-second connect, write and read timeouts and a Dutch Accept-Language
        // header. The whole body comes back as a String whatever the HTTP status, so an error page
        // is also returned as text. A network failure or bad URL is logged with force and gives
        // "".
        tLog(ctx, "downloadURL", downloadURL);

        String result = "";
        try
        {
            OkHttpClient client = new OkHttpClient.Builder().
                    connectTimeout(60L, TimeUnit.SECONDS).
                    writeTimeout(60L, TimeUnit.SECONDS).
                    readTimeout(60L, TimeUnit.SECONDS).
                    build();

            Request.Builder builder = new Request.Builder();
            Request request = builder.url(downloadURL).addHeader("Accept-Language", "nl-NL").build();

            ResponseBody body = client.newCall(request).execute().body();
            if (body != null)
            {
                result = body.string();
            }
        }
        catch (Exception x)
        {
            debugLog(ctx, "downloadURL: " + x.toString(), true);
        }

        return result;
    }
    //endregion

    public static String Hoofdletter(String string)
    {
        // Capitalises only the first character and lower-cases the rest, so "hELLO wORLD" becomes
        // "Hello world". Locale.US keeps the case mapping the same on every device locale. A null
        // argument throws a NullPointerException at equals.
        if (string.equals(""))
        {
            return "";
        }
        if (string.length() == 1)
        {
            return string.toUpperCase(Locale.US);
        }
        return string.substring(0, 1).toUpperCase(Locale.US) + string.substring(1).toLowerCase(Locale.US);
    }

    public static double rad2grd(double radians)
    {
        // Converts radians to degrees; grd2rad below is its inverse, and the distance formulas use
        // it.
        return (radians / Math.PI) * 180.0;
    }

    public static double grd2rad(double grd)
    {
        return (grd / 180.0) * Math.PI;
    }

    public static double afstandInMeters(Coordinate latlong1, Coordinate latlong2)
    {
        // Identical points return 0 at once instead of going through acos, where rounding can push
        // the cosine slightly above 1 and give NaN.
        if (latlong1.getLatitude() == latlong2.getLatitude() && latlong1.getLongitude() == latlong2.getLongitude())
        {
            return 0.0;
        }
        else
        {
            double R = 6.371e6;
            double lat1 = grd2rad(latlong1.getLatitude()), lng1 = grd2rad(latlong1.getLongitude());
            double lat2 = grd2rad(latlong2.getLatitude()), lng2 = grd2rad(latlong2.getLongitude());
            // Spherical law of cosines on a sphere of radius 6,371,000 m. Two points one degree of
            // latitude apart on one meridian give acos(cos 1°) = 0.0174533 rad, times R, about
            // 111,195 m.
            return Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1)) * R;
        }
    }

    public static String paddedZeros(int value, int totaalAantal)
    {
        // Left-pads with zeros up to totaalAantal characters. (7, 3) gives "007", and a number
        // that is already long enough, such as (1234, 3), is returned unchanged.
        StringBuilder result = new StringBuilder(Integer.toString(value));
        while (result.length() < totaalAantal)
        {
            result.insert(0, "0");
        }
        return result.toString();
    }

    public static int toIntSafe(String intString)
    {
        try
        {
            // Surrounding whitespace is trimmed first, so " 42 " parses to 42. Null, empty or
            // non-integer text such as "4.2" is caught and gives 0, so a real 0 can't be told
            // apart from a failure.
            return Integer.parseInt(intString.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static long toLongSafe(String longString)
    {
        try
        {
            // Same rule as toIntSafe: trimmed before parsing, and any failure, null included,
            // gives 0.
            return Long.parseLong(longString.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static float toFloatSafe(String floatString)
    {
        try
        {
            // Trimmed float parse, with 0 on any failure or null.
            return Float.parseFloat(floatString.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static double toDoubleSafe(String doubleString)
    {
        double result = 0;
        try
        {
            // Trimmed double parse. result stays 0 when parsing throws, so null or bad text gives
            // 0.
            result = Double.parseDouble(doubleString.trim());
        }
        catch (Exception ignored) { }

        return result;

    }

    // Kopieer alle databasebestanden naar de temp-map
    public static void doBackupDatabases(Context ctx)
    {
        // Copies every file in the app's database directory, found as the parent of the path for a
        // database named "cache", into wrnpro/temp under the same names, overwriting earlier
        // copies. An unwritable temp folder stops the copy before anything is written. Any
        // exception is logged with force and stops the loop, so files after the failing one are
        // not copied.
        try
        {
            File tempDir = new File(getDir(ctx, "temp"));
            if (!tempDir.canWrite())
            {
                debugLog(ctx, "DB Copy", "cannot write");
                return;
            }

            // The directory is found through getDatabasePath, so no file named "cache" has to
            // exist. If listFiles returns null, the loop throws, and the catch below logs it.
            for (File dbFile : ctx.getDatabasePath("cache").getParentFile().listFiles())
            {
                if (!dbFile.exists())
                {
                    ToastCompat.makeText(ctx, dbFile.getAbsolutePath() + " niet gevonden", Toast.LENGTH_SHORT).show();
                    debugLog(ctx, "DB Copy", dbFile.getAbsolutePath() + " niet gevonden");
                }
                else
                {
                    File backupFile = new File(tempDir, dbFile.getName());

                    FileInputStream fis = new FileInputStream(dbFile);
                    FileOutputStream fos = new FileOutputStream(backupFile);

                    FileChannel src = fis.getChannel();
                    FileChannel dst = fos.getChannel();
                    // FileChannel.transferFrom copies the whole source in one call starting at
                    // offset 0. The output stream truncates any earlier backup first.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    fis.close();
                    fos.close();
                }
            }
        }
        catch (Exception x)
        {
            debugLog(ctx, "DB Copy", x);
        }
    }

    public static int screenHeight(Context ctx)
    {
        // Uses the default display's size in pixels as reported by the window manager.
        return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    public static int screenWidth(Context ctx)
    {
        return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    /**
     * Returns a three-level status: 1 when there is no ConnectivityManager or no connected active
     * network, 2 when connected but the server host can't be resolved, and 3 when it resolves.
     */
    public static int getNetworkStatus(Context ctx)
    {
        // 1 = geen verbinding
        // 2 = verbonden maar geen internet
        // 3 = verbonden met internet

        try
        {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null)
            {
                return 1;
            }

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            // if no network is available networkInfo will be null, otherwise check if we are connected
            if (networkInfo == null || !networkInfo.isConnected())
            {
                return 1; //niet verbonden
            }

            try
            {
                // The server URL from Settings may contain a "%COMPANY%." prefix in its host,
                // which is stripped so a host can be resolved without a company name. The DNS
                // lookup can block the calling thread, and any failure, a bad URL included, counts
                // as status 2.
                InetAddress ipAddr = InetAddress.getByName(Uri.parse(new Settings(ctx).getServerUrl().replace("%COMPANY%.", "")).getHost());
                if (!ipAddr.getHostName().isEmpty())
                {
                    return 3; // Internet bereikbaar
                }
                return 2; // Verbonden met lokaal netwerk
            }
            catch (Exception e)
            {
                return 2; // Verbonden met lokaal netwerk
            }
        }
        catch (NullPointerException x)
        {
            return 1; //niet verbonden
        }
    }

    /**
     * Takes the storage root from Settings and always returns it with a trailing slash, so callers
     * can append a folder name directly.
     */
    public static String getSDcardDir(Context ctx)
    {
        // In Settings kan ingesteld worden op welk medium (meestal SD-kaart) de map bevindt
        Settings settings = new Settings(ctx);
        String sdCardDir = settings.getSDCard();

        if (!sdCardDir.endsWith("/"))
        {
            sdCardDir += "/";
        }

        return sdCardDir;
    }

    // Geef de WR&Pro map op sdcard terug
    public static String getWrnProDir(Context ctx)
    {
        // Builds <storage root>wrnpro, creating it and any missing parents on first use. The path
        // always ends with "/" so getDir and the marker-file check can append names.
        String subDir = "wrnpro";
        File wrnprofile = new File(getSDcardDir(ctx) + subDir);

        if (!wrnprofile.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            wrnprofile.mkdirs();
        }
        String result = wrnprofile.getAbsolutePath();
        if (!result.endsWith("/"))
        {
            result += "/";
        }
        return result;
    }

    /**
     * Returns <wrnpro>/<subDir>/ and creates it if missing. The creation is logged through
     * debugLog, which itself calls getDir for the "log" folder, so the two methods call each
     * other. Once the log folder exists the inner call finds it and returns at once.
     */
    public static String getDir(Context ctx, String subDir)
    {
        // subDir moet alleen de naam van de map zijn, zonder "/" ervoor en erachter

        File f = new File(getWrnProDir(ctx) + subDir + "/");
        if (!f.exists())
        {
            if (!f.mkdirs())
            {
                debugLog(ctx, "getDir", "error creating dir: " + subDir);
            }
            else
            {
                debugLog(ctx, "getDir", "created: " + subDir);
            }
        }
        String result = f.getAbsolutePath();
        if (!result.endsWith("/"))
        {
            result += "/";
        }
        return result;
    }

    public static Date today()
    {
        return new Date(System.currentTimeMillis());
    }

    /**
     * Presence of an awk.tst marker file in the wrnpro folder marks the device as a test device.
     * The content of the file is not read.
     */
    public static boolean isTestAndroid(Context ctx)
    {
        // Test-Android als er een bestand awk.tst in de WR&Pro map bestaat
        File testFile = new File(getWrnProDir(ctx) + "/awk.tst");
        return testFile.exists();
    }

    public static float boundedFloat(float value, float min, float max)
    {
        // Clamps value into [min, max]: (5, 0, 3) gives 3 and (-1, 0, 3) gives 0. When value
        // equals min, min is returned.
        if (value <= min)
        {
            return min;
        }
        else
        {
            return Math.min(value, max);
        }
    }

    /**
     * Latitude is tested against bottom..top and longitude against left..right. Because inRange
     * accepts its bounds in either order, swapped bounds still work.
     */
    public static boolean inBoundingBox(Coordinate latlong, double left, double bottom, double right, double top)
    {
        double lat = latlong.getLatitude();
        double lng = latlong.getLongitude();

        return inRange(lat, bottom, top) && inRange(lng, left, right);
    }

    public static boolean inRange(String s, String min, String max)
    {
        // Lexicographic test with inclusive bounds. Unlike the double version, min must sort
        // before max, or nothing matches.
        return s.compareTo(min) >= 0 && s.compareTo(max) <= 0;
    }

    public static boolean inRange(double d, double min, double max)
    {
        // Bounds may come in either order: inRange(5, 10, 0) is true, as is inRange(5, 0, 10).
        // Both ends are inclusive.
        return Math.min(min, max) <= d && d <= Math.max(max, min);
    }

    public static boolean isEven(int i)
    {
        return !isOdd(i);
    }

    public static boolean isOdd(int i)
    {
        // Tests the lowest bit, which also works for negatives in two's complement: -3 & 1 is 1,
        // so -3 is odd.
        return (i & 0x1) != 0;
    }

    public static void debugLog(Context ctx, String text, int i, boolean force)
    {
        // The overloads below all format their arguments as "text: value" and forward, in the end
        // reaching debugLog(ctx, String, boolean). Only the overloads that take force, or an
        // Exception, which sets force to true, can write outside a test version.
        debugLog(ctx, text + ": " + i, force);
    }

    public static void debugLog(Context ctx, String text, int i)
    {
        debugLog(ctx, text + ": " + i);
    }

    public static void debugLog(Context ctx, String text, long i)
    {
        debugLog(ctx, text + ": " + i);
    }

    public static void debugLog(Context ctx, String text, double d)
    {
        debugLog(ctx, text + ": " + d);
    }

    public static void debugLog(Context ctx, int i)
    {
        debugLog(ctx, Integer.toString(i));
    }

    public static void debugLog(Context ctx, long i)
    {
        debugLog(ctx, Long.toString(i));
    }

    public static void debugLog(Context ctx, String text)
    {
        debugLog(ctx, text, false);
    }

    public static void debugLog(Context ctx, String text1, String text2)
    {
        debugLog(ctx, text1 + ": " + text2, false);
    }

    public static void debugLog(Context ctx, String text1, String text2, boolean force)
    {
        debugLog(ctx, text1 + ": " + text2, force);
    }

    public static void debugLog(Context ctx, int i, boolean force)
    {
        debugLog(ctx, Integer.toString(i), force);
    }

    public static void debugLog(Context ctx, String text, Exception x)
    {
        // An exception always passes force = true, so errors reach Logcat and the log file even in
        // release versions.
        String message = text + ": " + x.toString();
        debugLog(ctx, message, true);
    }

    /**
     * Writes only when force is set or isTestVersion sees a letter in the version name. A null
     * context returns at once, since the version and folder lookups need it. The message goes to
     * Logcat with an ObsMapp tag, to Crashlytics when Start has set it up, and is appended to
     * log/debug_<date>.txt with version and time in front.
     */
    public static void debugLog(Context ctx, String text, boolean force)
    {
        if (ctx == null)
        {
            return;
        }
        if (force || isTestVersion(ctx))
        {
            String callerClassName = "";

            try
            {
                // Only an Activity context yields a class name for the tag. Any other Context
                // fails the cast, the error is swallowed, and the tag gets an empty name.
                ActivityInfo info = ctx.getPackageManager().getActivityInfo(((Activity) ctx).getComponentName(), PackageManager.GET_META_DATA);
                callerClassName = info.name;
            }
            catch (Exception ignored) { }

            final String logTag = "ObsMapp" + " (" + callerClassName + ")";
            if (text == null)
            {
                text = "null message";
            }
            Log.e(logTag, text);

            if (Start.crashlytics != null)
            {
                Start.crashlytics.log(text);
            }
            String logTimestamp = Constants.df.format(huidigeTijdstip());
            String logTime = (Constants.tf.format(huidigeTijdstip()));
            // One file per day, because the name uses the Constants.df date format, and FileWriter
            // opens it in append mode, so calls on the same day add lines to the same file.
            String logPath = getDir(ctx, "log") + "debug_" + logTimestamp + ".txt";

            try
            {
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                String version = packageInfo.versionName; // Versienaam van de apk

                FileWriter fw = new FileWriter(logPath, true);
                fw.append(version).append(" ").append(logTime).append(" ").append(text).append("\n");
                fw.close();
            }
            catch (Exception x)
            {
                Log.e("debugLog", x.toString());
            }
        }
    }

    public static void tLog(Context ctx, String text1, String text2)
    {
        // The tLog overloads join their parts with " - " or ": " and forward to tLog(ctx, String).
        tLog(ctx, text1 + " - " + text2);
    }

    public static void tLog(Context ctx, String text, Exception x)
    {
        tLog(ctx, text + ": " + x.toString());
    }

    public static void tLog(Context ctx, Exception x)
    {
        tLog(ctx, x.toString());
    }

    /**
     * Unlike debugLog, this trace log is written on every build: first the message goes through
     * debugLog, which writes only in test versions or when forced, then it is always appended to
     * tlog/tlog_<date>.txt. The timestamp comes from Constants.tfx, not the tf format the debug
     * log uses. A null context throws inside the outer try, and the catch then passes that null
     * context on to debugLog, which does nothing.
     */
    public static void tLog(Context ctx, String text)
    {
        debugLog(ctx, text);

        try
        {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            String appVersion = packageInfo.versionName;

            String logTimestamp = Constants.df.format(huidigeTijdstip());
            String logTime = (Constants.tfx.format(huidigeTijdstip()));

            String logPath = getDir(ctx, "tlog") + "tlog_" + logTimestamp + ".txt";

            try
            {
                FileWriter filewriter = new FileWriter(logPath, true);
                filewriter.append(appVersion).append(" ").append(logTime).append(" ").append(text).append("\n");

                filewriter.close();
            }
            catch (IOException e)
            {
                debugLog(ctx, "TLogging", e);
            }
        }
        catch (Exception x)
        {
            debugLog(ctx, "TLogging2", x.getMessage());
        }
    }

    /**
     * Release version names hold only digits and dots, and any lowercase letter from a to y marks
     * a test build. "1.20" gives false and "1.a.2" gives true. A 'z', an uppercase letter or a
     * missing versionName never counts, because the loop only matches a..y and the null case
     * throws into the catch.
     */
    public static boolean isTestVersion(Context context)
    {
        // Geldige versies zijn 1.20, 2.0.1 enz.
        // Testversies bevatten een letter a t/m y, bv 1.a.2, 3.b enz.
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String version = packageInfo.versionName;

            for (int i = 0; i < version.length(); i++)
            {
                char letter = version.charAt(i);
                if ((letter >= 'a') && (letter <= 'y'))
                {
                    return true;
                }
            }
        }
        catch (Exception ignored) { }
        return false;
    }

    public static Date huidigeTijdstip()
    {
        // Same value as today(); the log writers use this one for their date and time stamps.
        return new Date(System.currentTimeMillis());
    }

    public static void toggleKeyboard(Context ctx)
    {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

        // SHOW_FORCED toggles the soft keyboard: it opens it when hidden and closes it when shown,
        // without looking at which view has focus.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static String getVersion(Context ctx)
    {
        PackageInfo packageInfo;
        try
        {
            // An unknown package name returns "" instead of throwing.
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
        return packageInfo.versionName; // Versienummer (bv 3.2)
    }

    /**
     * Checks the first 20 bytes of the file against the 20-character ASCII signature at the start
     * of a mapsforge binary map. A file shorter than 20 bytes leaves zeros in the buffer, so it
     * fails the compare. A missing file throws into the catch and also gives false.
     */
    public static boolean isValidOSMfile(String filePath)
    {
        try
        {
            File mapFile = new File(filePath);
            long size = 20;
            byte[] byteArray = new byte[(int) size];

            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(mapFile));

            inputStream.read(byteArray, 0, (int) size);

            String chk = "mapsforge binary OSM";

            boolean correct = true;

            for (int i = 0; i < size; i++)
            {
                // Each signature character is narrowed to a byte, which matches the file bytes
                // because the signature is pure ASCII.
                if (byteArray[i] != (byte) chk.charAt(i))
                {
                    correct = false;
                    break;
                }
            }

            inputStream.close();

            return correct;
        }
        catch (Exception x)
        {
            return false;
        }
    }

    /**
     * "a/b/123" gives "123", and text without "/" comes back whole. String.split drops trailing
     * empty parts, so "a/b/" gives "b", not "".
     */
    public static String descriptor2number(String descriptor)
    {
        // Geef alleen het deel na de laatste / terug
        String[] deel = descriptor.split("/");

        return deel[deel.length - 1];
    }

    /**
     * Calls toString on any object and lets DatabaseUtils.sqlEscapeString wrap it in single
     * quotes, doubling inner apostrophes: O'Brien becomes 'O''Brien'. The caller must not add its
     * own quotes.
     */
    public static String sqlFriendly(Object string)
    {
        //noinspection deprecation
        return DatabaseUtils.sqlEscapeString(string.toString()); // Standaard functie voor verwerken apostrof
    }

    /**
     * Empty text is accepted only when emptyAllowed is true. Any other text must parse with
     * Constants.df and also format back to exactly the same string, so a value that parses but is
     * padded differently or rolls over to another day is rejected. Null text throws before the try
     * and is not caught.
     */
    public static boolean validDate(String datestring, boolean emptyAllowed)
    {
        if (emptyAllowed && datestring.length() == 0)
        {
            return true;
        }

        try
        {
            Date d = Constants.df.parse(datestring);
            return datestring.equals(Constants.df.format(d));
        }
        catch (Exception x)
        {
            return false;
        }
    }

    /**
     * Only the length is checked: any 36-character string counts, dashes or not. Null throws
     * inside the try and gives false.
     */
    public static boolean isUUID(String identifier)
    {
        try
        {
            if (identifier.length() == 36)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /**
     * Turns a GeoJSON ring of [lng, lat] pairs into PointF with x = longitude and y = latitude, in
     * floats, and runs the crossing test. Malformed JSON is logged and treated as outside.
     */
    public static boolean isInPolygon(final Context context, Coordinate target, JSONArray polygon)
    {
        try
        {
            PointF pTarget = new PointF((float) target.getLongitude(), (float) target.getLatitude());
            ArrayList<PointF> pPolygon = new ArrayList<PointF>();
            for (int i = 0; i < polygon.length(); i++)
            {
                JSONArray polyPoint = polygon.getJSONArray(i);
                double lng = polyPoint.getDouble(0);
                double lat = polyPoint.getDouble(1);
                pPolygon.add(new PointF((float) lng, (float) lat));
            }
            return isInPolygon(pTarget, pPolygon);
        }
        catch (JSONException e)
        {
            debugLog(context, "isInPolygon", e);
            return false;
        }
    }

    /**
     * Ray-casting test: it counts how many polygon edges a horizontal ray from the target crosses,
     * and an odd count means inside, so 3 crossings gives true and 2 gives false. Edges are only
     * the consecutive pairs (k, k+1), so the ring must repeat its first point at the end, as
     * GeoJSON rings do, for the closing edge to count.
     */
    public static boolean isInPolygon(PointF target, ArrayList<PointF> polygon)
    {
        // A target at exactly (0, 0), such as an unset Coordinate, is never reported as inside.
        if ((target.x == 0.0) && (target.y == 0.0))
        {
            return false;
        }

        int intersectCount = 0;
        for (int k = 0; k < polygon.size() - 1; k++)
        {
            if (snijdt(target, polygon.get(k), polygon.get(k + 1)))
            {
                intersectCount++;
            }
        }

        return isOdd(intersectCount);
    }

    /**
     * Decides whether the leftward horizontal ray from target crosses edge point1-point2. Worked
     * example: target (1,1), edge (0,0)-(2,2) gives y1 = 1 and y2 = 1, with the same sign, so the
     * edge spans the target's height. One end lies left and one right, so the slopes are compared,
     * x1 = 1 and x2 = 1, and 1/1 <= 1/1 counts it as a crossing.
     */
    private static boolean snijdt(PointF target, PointF point1, PointF point2)
    {
        // Kijk of een horizontale lijn vanaf het punt naar links de zijde point1-point2 snijdt

        // Als de zijde niet over de hoogte van het punt loopt dan niet

        float y1 = target.y - point1.y;
        float y2 = point2.y - target.y;

        // y1 measures from point1 up to the target and y2 from the target up to point2, so they
        // share a sign only when the target's height lies between the two ends.
        if ((y1 < 0) != (y2 < 0))
        {
            return false;
        } // Verschillende kant

        // Als beide punten rechts van het punt liggen, dan niet
        if ((point1.x > target.x) && (point2.x > target.x))
        {
            return false;
        }

        // Als beide punten links van (of recht boven/onder) het punt liggen, dan wel
        if ((point1.x <= target.x) && (point2.x <= target.x))
        {
            return true;
        }

        // Eén punt links en één rechts: vergelijk de hellingen, daarvoor y1 en y2 positief maken

        if (y1 < 0) // y2 is dan ook < 0
        {
            y1 = -y1;
            y2 = -y2;
        }

        float x1 = target.x - point1.x;
        float x2 = point2.x - target.x;

        // An end point directly above or below the target counts as a crossing, before any
        // division by zero in the slope test.
        if ((x1 == 0) || (x2 == 0))
        {
            return true;
        }

        if (x1 < 0) // Dan ook x2 < 0
        {
            x1 = -x1;
            x2 = -x2;
        }

        // Compares the slope from point1 to the target with the slope from the target to point2.
        // Since one end is left and one right of the target, this shows which side of the edge the
        // target is on.
        return y1 / x1 <= y2 / x2;
    }

    /**
     * Compares dates and times as plain strings, so both must use a format whose text order
     * matches time order, with fixed-width fields. If both bounds have no time, only the dates are
     * tested, inclusively. Otherwise a date strictly between the bounds always matches, the start
     * date needs time >= timeFrom, and the end date needs time <= timeTo. For date = dateFrom =
     * dateTo and times 09:00..11:00, a time of 10:00 passes both tests and matches.
     */
    public static boolean tijdstipInTijdspanne(String date, String time, String dateFrom, String timeFrom, String dateTo, String timeTo)
    {
        if (timeFrom.length() == 0 && timeTo.length() == 0)
        {
            return date.compareTo(dateFrom) >= 0 && date.compareTo(dateTo) <= 0;
        }
        else if (date.compareTo(dateFrom) > 0 && date.compareTo(dateTo) < 0)
        {
            return true;
        }
        else if (date.compareTo(dateFrom) == 0)
        {
            return time.compareTo(timeFrom) >= 0 && (date.compareTo(dateTo) < 0 || time.compareTo(timeTo) <= 0);
        }
        else
        {
            return date.compareTo(dateTo) == 0 && time.compareTo(timeTo) <= 0;
        }
    }

    /**
     * Names of three words or fewer get one word per line. Longer names are split into three lines
     * at two word breaks, chosen so the longest line is as short as possible; on a tie the first
     * split found is kept.
     */
    public static String afgekorteNaam(String naam)
    {
        // Namen als 'Wippermolenbeek Hoge west', 'Houdstert Maere bruin', 'Oude Aa De Kothen' geven teveel breedte in de tophoek.
        // Beter om ze in twee- of desnoods drie regels af te drukken
        String[] woorden = naam.split(" ");
        if (woorden.length <= 3)
        {
            return naam.replace(" ", "\n");
        }

        int iBest = 0;
        int jBest = 0;
        int lenMax = 9999;
        int lenI, lenJ, lenK;
        // i is the last word of line one and j the last word of line two. The bounds keep at least
        // one word on each line. lenI and lenJ count letters plus the spaces inside their line.
        for (int i = 0; i < woorden.length - 2; i++)
        {
            lenI = i;
            for (int k = 0; k <= i; k++)
            {
                lenI += woorden[k].length();
            }
            for (int j = i + 1; j < woorden.length - 1; j++)
            {
                lenJ = j - i - 1;
                for (int k = i + 1; k <= j; k++)
                {
                    lenJ += woorden[k].length();
                }
                lenK = woorden.length - 2;
                for (int k = j + 1; k < woorden.length; k++)
                {
                    lenK += woorden[k].length();
                }

                // lenJ and then lenK are raised to the running maximum, so after these two steps
                // lenK holds the widest line of this split. For "Oude Aa De Kothen", i = 0, j = 1
                // gives 4, 2, 9 and a maximum of 9, while i = 0, j = 2 gives 4, 5, 7 and a maximum
                // of 7. i = 1, j = 2 also gives 7 but does not beat it, so the result is "Oude\nAa
                // De\nKothen".
                if (lenI > lenJ)
                {
                    lenJ = lenI;
                }
                if (lenJ > lenK)
                {
                    lenK = lenJ;
                }

                if (lenK < lenMax)
                {
                    lenMax = lenK;
                    iBest = i;
                    jBest = j;
                }
            }
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < woorden.length; i++)
        {
            result.append(woorden[i]);
            if (i == iBest || i == jBest)
            {
                result.append("\n");
            }
            else
            {
                result.append(" ");
            }
        }

        return result.toString();
    }

    /**
     * Uses decimal units of 1000, not 1024. KB has no decimals and MB and GB have one, in the
     * device locale's number format. 999 gives "999bytes", 1500 gives "2KB" (DecimalFormat rounds
     * half-even: 1.5 to 2), and 2,500,000 gives "2.5MB".
     */
    public static String sizeFormatted(long bytes)
    {
        DecimalFormat df0 = new DecimalFormat("0");
        DecimalFormat df1 = new DecimalFormat("0.0");

        double factor = 1000.0;

        if (bytes < factor)
        {
            return df0.format(bytes) + "bytes";
        }
        else if (bytes < factor * factor)
        {
            return df0.format(bytes / factor) + "KB";
        }
        else if (bytes < factor * factor * factor)
        {
            return df1.format(bytes / (factor * factor)) + "MB";
        }
        else
        {
            return df1.format(bytes / (factor * factor * factor)) + "GB";
        }
    }

    /**
     * Restyles the activity's R.id.tableLayout. Every child must be a TableRow. Column 1
     * stretches; in each row the first view is the label or button and the rest form the right
     * column. With updateScreen set, each row gets the line height from Settings; otherwise rows
     * wrap their content.
     */
    public static void setTableLayout(Context ctx, boolean updateScreen)
    {
        Settings settings = new Settings(ctx);
        int baseHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (updateScreen)
        {
            baseHeight = settings.getLineHeight();
        }

        TableLayout tableLayout = ((Activity) ctx).findViewById(R.id.tableLayout);
        tableLayout.setColumnStretchable(1, true);

        // De hoogte voor elk rijtje wordt vastgelegd; de tweede rij is hoger
        for (int controlCount = 0; controlCount < tableLayout.getChildCount(); controlCount++)
        {
            int buttonHeight = baseHeight;
            if (controlCount == 1)
            {
                // The second row is 30% taller. The compound assignment truncates back to int: a
                // line height of 100 gives 130, while WRAP_CONTENT (-2) gives (int) -2.6 = -2, so
                // it stays WRAP_CONTENT.
                buttonHeight *= 1.3;
            }

            TableRow.LayoutParams trRowLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
            TableRow.LayoutParams labelLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight);
            labelLayoutParams.setMargins((int) ctx.getResources().getDimension(R.dimen.tablelayout_item_left), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_top), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_right), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_bottom));
            labelLayoutParams.gravity = Gravity.CENTER_VERTICAL;

            TableRow.LayoutParams labelTitleLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight);
            labelTitleLayoutParams.setMargins((int) ctx.getResources().getDimension(R.dimen.tablelayout_item_left), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_top), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_right), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_bottom));
            labelTitleLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            labelTitleLayoutParams.span = 2;

            // A button in the first column always gets a fixed 50 dp height, not the row height.
            TableRow.LayoutParams buttonLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(ctx, 50));

            buttonLayoutParams.setMargins((int) ctx.getResources().getDimension(R.dimen.tablelayout_item_left), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_top), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_right), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_bottom));
            buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

            TableRow.LayoutParams rightColumnLayoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            rightColumnLayoutParams.setMargins((int) ctx.getResources().getDimension(R.dimen.tablelayout_item_left), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_top), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_right), (int) ctx.getResources().getDimension(R.dimen.tablelayout_item_bottom));
            rightColumnLayoutParams.gravity = Gravity.CENTER_VERTICAL;

            TableRow tableRow = (TableRow) tableLayout.getChildAt(controlCount);
            tableRow.setLayoutParams(trRowLayoutParams);

            View firstChild = tableRow.getChildAt(0);
            if (firstChild != null)
            {
                if (firstChild instanceof Button)
                {
                    firstChild.setLayoutParams(buttonLayoutParams);
                    firstChild.setBackgroundResource(
                            settings.darkThemeSelected() ?
                                    R.drawable.button_grijs_2 :
                                    R.drawable.button_grijs_d);
                }
                else
                {
                    // When the table has only one row, its label spans both columns, since there
                    // is no second column to line up with.
                    if (tableLayout.getChildCount() == 1)
                    {
                        firstChild.setLayoutParams(labelTitleLayoutParams);
                    }
                    else
                    {
                        firstChild.setLayoutParams(labelLayoutParams);
                    }

                    if (firstChild instanceof TextView)
                    {
                        TextView tv = (TextView) firstChild;
                        tv.setGravity(Gravity.CENTER_VERTICAL);
                        // Setting both min and max lines to 3 gives every label the same height,
                        // whatever the length of its text.
                        tv.setMaxLines(3);
                        tv.setMinLines(3);
                    }
                }
            }

            // Views after the first get zero width with weight 1, so together they fill the
            // stretched second column. setLayout then styles any buttons nested inside them.
            for (int i = 1; i < tableRow.getChildCount(); i++)
            {
                View view = tableRow.getChildAt(i);
                view.setLayoutParams(rightColumnLayoutParams);

                F.setLayout(ctx, view);
            }
        }
    }

    /**
     * Gives every plain Button in a view tree the themed grey background. CompoundButton
     * subclasses such as check boxes, switches and radio buttons keep their own look. The walk
     * goes down only through LinearLayout and RelativeLayout, so buttons inside other containers
     * are skipped.
     */
    private static void setLayout(Context ctx, View view)
    {
        Settings settings = new Settings(ctx);

        if (view == null)
        {
            return;
        }
        if (view instanceof Button && !(view instanceof CompoundButton))
        {
            view.setBackgroundResource(
                    settings.darkThemeSelected() ?
                    R.drawable.button_grijs_2 :
                    R.drawable.button_grijs_d);
        }
        else
        {
            // Loop recursief door de kinderen van een LinearLayout of RelativeLayout
            if (view instanceof LinearLayout)
            {
                LinearLayout ll = (LinearLayout) view;
                for (int i = 0; i < ll.getChildCount(); i++)
                {
                    setLayout(ctx, ll.getChildAt(i));
                }
            }
            else if (view instanceof RelativeLayout)
            {
                RelativeLayout rl = (RelativeLayout) view;
                for (int i = 0; i < rl.getChildCount(); i++)
                {
                    setLayout(ctx, rl.getChildAt(i));
                }
            }
        }
    }

    /**
     * Makes a separate timestamped zip in wrnpro/backup for each of the project, location and
     * track databases. If the backup folder can't be written, nothing is saved and only a log line
     * records it. All three files are looked for in the folder that holds the project database.
     */
    public static void backupProjectdata(Context ctx)
    {
        try
        {
            File backupDir = new File(getDir(ctx, "backup"));
            File data = ctx.getDatabasePath(Constants.getProjectDatabaseNaam(ctx)).getParentFile();

            if (backupDir.canWrite())
            {
                String dbName = Constants.getProjectDatabaseNaam(ctx);
                File backupDB = new File(data, dbName);

                backupData(ctx, backupDB, "projects");

                dbName = Constants.getLocatieDatabaseNaam(ctx);
                backupDB = new File(data, dbName);

                backupData(ctx, backupDB, "locations");

                dbName = TrackDB.DATABASE_NAME;
                backupDB = new File(data, dbName);

                backupData(ctx, backupDB, "tracks");
            }
            else
            {
                debugLog(ctx, "backupProjectdata", "cannot write");
            }
        }
        catch (Exception x)
        {
            debugLog(ctx, "backupProjectdata", x);
        }
    }

    private static void backupData(Context ctx, File backupDB, String datatype)
    {
        // A database file that doesn't exist yet is skipped. The name
        // wrnpro_<type>_<timestamp>.zip keeps earlier backups, because each call gets a new
        // Constants.tdf2 timestamp.
        if (backupDB.exists())
        {
            File backupDir = new File(getDir(ctx, "backup"));
            String backupFilename = "wrnpro_" + datatype + "_" + Constants.tdf2.format(F.huidigeTijdstip()) + ".zip";
            File backupDatabaseZIP = new File(backupDir, backupFilename);

            try
            {
                String zipName = backupDatabaseZIP.getAbsolutePath();
                zip(ctx, new String[]{backupDB.getAbsolutePath()}, zipName);
            }
            catch (Exception x)
            {
                F.debugLog(ctx, "backupProjectdata ZipException", x);
            }
        }
    }

    /**
     * Both ends of the road segment come as separate longitude/latitude values, are turned into
     * Coordinates, and are converted with the point to Coordinate.RD. The distance is then worked
     * out on the integer x/y values that conversion gives, in its units.
     */
    public static int afstandPuntTotLijn(Coordinate coord, double weg1_lng, double weg1_lat, double weg2_lng, double weg2_lat)
    {
        Coordinate.RD coordRD = coord.toRD();

        Coordinate weg1Coord = new Coordinate(weg1_lat, weg1_lng, 0);
        Coordinate weg2Coord = new Coordinate(weg2_lat, weg2_lng, 0);

        Coordinate.RD w1rd = weg1Coord.toRD();
        Coordinate.RD w2rd = weg2Coord.toRD();

        return afstandPuntTotLijn_RD(coordRD.x, coordRD.y, w1rd.x, w1rd.y, w2rd.x, w2rd.y);
    }

    /**
     * Projects the point onto the segment's line as fraction u of the segment, clamps u to [0, 1]
     * so the nearest point stays on the segment, and returns the straight distance truncated to
     * int. For segment (0,0)-(10,0) and point (5,3), u = 0.5 and the result is 3. For point
     * (15,4), u = 1.5 is clamped to 1, the nearest point is (10,0), and sqrt(41) = 6.4 gives 6.
     */
    private static int afstandPuntTotLijn_RD(int coord_x, int coord_y, int weg1_x, int weg1_y, int weg2_x, int weg2_y)
    {
        double px = weg2_x - weg1_x;
        double py = weg2_y - weg1_y;
        double ol = px * px + py * py;

        double u = ((coord_x - weg1_x) * px + (coord_y - weg1_y) * py) / ol;

        if (u > 1)
        {
            u = 1;
        }
        else if (u < 0)
        {
            u = 0;
        }

        double x = weg1_x + u * px;
        double y = weg1_y + u * py;

        double dx = x - coord_x;
        double dy = y - coord_y;

        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public static String safeSubstring(String tekst, int start, int lengte)
    {
        // Never throws for a start past the end: "abcdef" with (2, 3) gives "cde", (4, 5) gives
        // only "ef", and (10, 2) gives "". A negative start or length still throws from substring.
        if (tekst.length() >= start + lengte)
        {
            return tekst.substring(start, start + lengte);
        }
        else if (tekst.length() >= start)
        {
            return tekst.substring(start);
        }
        else
        {
            return "";
        }
    }

    public static Bitmap resize(Context ctx, Drawable image)
    {
        Settings settings = new Settings(ctx);
        // The drawable must be a BitmapDrawable, or the cast throws. The resize factor in Settings
        // is a percentage: 150 turns a 200x100 bitmap into 300x150. The last argument false turns
        // off bitmap filtering.
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        double bitmapWidth = bitmap.getWidth();
        double bitmapHeight = bitmap.getHeight();
        double factor = settings.getResizeFactor() / 100.;

        bitmapWidth *= factor;
        bitmapHeight *= factor;

        return Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth), (int) (bitmapHeight), false);
    }

    public static void setScreenColor(Activity ctx)
    {
        setScreenColor(ctx, false);
    }

    public static void setScreenColor(Activity ctx, boolean isDialog)
    {
        // The theme is applied first because Android uses an activity's theme only for views
        // inflated after setTheme, so this must run before setContentView.
        setTheme(ctx, isDialog);
        Settings settings = new Settings(ctx);
        if (settings.getBrightnessOn())
        {
            double brightness = settings.getBrightness();
            // Helderheid staat in Settings in procenten
            WindowManager.LayoutParams lp = ctx.getWindow().getAttributes();
            // Settings stores brightness as a percentage, and the window wants 0..1: 75 becomes
            // 0.75. This changes only this window, not the system brightness.
            lp.screenBrightness = (float) (brightness / 100.0);
            ctx.getWindow().setAttributes(lp);
        }
    }

    /**
     * Picks one of four styles, dark or light crossed with dialog or full screen.
     */
    private static void setTheme(Context ctx, boolean isDialog)
    {
        Settings settings = new Settings(ctx);

        if (settings.darkThemeSelected())
        {
            if (isDialog)
            {
                ctx.setTheme(R.style.DarkThemeDialog);
            }
            else
            {
                ctx.setTheme(R.style.DarkTheme);
            }
        }
        else
        {
            if (isDialog)
            {
                ctx.setTheme(R.style.LightThemeDialog);
            }
            else
            {
                ctx.setTheme(R.style.LightTheme);
            }
        }
    }

    /**
     * Alternates row background colour by index parity, with separate pairs of colours for the
     * dark and light themes.
     */
    public static int backgroundColor(Context ctx, int i)
    {
        Settings settings = new Settings(ctx);

        return isEven(i) ? ctx.getResources().getColor(settings.darkThemeSelected() ? R.color.grijs_5 : R.color.grijs_e) :
                                            ctx.getResources().getColor(settings.darkThemeSelected() ? R.color.zwart : R.color.grijs_a);
    }

    public static int textColor(Context ctx, int i)
    {
        Settings settings = new Settings(ctx);

        // Text colour also follows row parity. In the light theme both parities get the same
        // colour, so only the dark theme alternates.
        return isEven(i) ? settings.darkThemeSelected() ? ctx.getResources().getColor(R.color.grijs_d) : ctx.getResources().getColor(R.color.grijs_2) :
                settings.darkThemeSelected() ? ctx.getResources().getColor(R.color.grijs_8) : ctx.getResources().getColor(R.color.grijs_2);
    }

    /**
     * The view with this id must exist in the activity, since its result is used without a null
     * check. Enabled and disabled states get different backgrounds for each theme, and Buttons get
     * a matching text colour as well.
     */
    public static void setButtonEnabled(Context ctx, int id, boolean enabled)
    {
        Settings settings = new Settings(ctx);
        Activity activity = (Activity) ctx;
        View view = activity.findViewById(id);

        view.setEnabled(enabled);
        if (enabled)
        {
            if (settings.darkThemeSelected())
            {
                view.setBackgroundResource(R.drawable.button_grijs_5);
                if (view instanceof Button)
                {
                    ((Button) view).setTextColor(ctx.getResources().getColor(R.color.grijs_c));
                }
            }
            else
            {
                view.setBackgroundResource(R.drawable.button_grijs_e);
                if (view instanceof Button)
                {
                    ((Button) view).setTextColor(ctx.getResources().getColor(R.color.zwart));
                }
            }
        }
        else
        {
            if (settings.darkThemeSelected())
            {
                view.setBackgroundResource(R.drawable.button_grijs_3);
                if (view instanceof Button)
                {
                    ((Button) view).setTextColor(ctx.getResources().getColor(R.color.grijs_4));
                }
            }
            else
            {
                view.setBackgroundResource(R.drawable.button_grijs_d);
                if (view instanceof Button)
                {
                    ((Button) view).setTextColor(ctx.getResources().getColor(R.color.grijs_8));
                }
            }
        }
    }

    /**
     * The view is always made visible. Its enabled flag follows onOff only when enable is true;
     * otherwise it is left as it was. Only the background changes here, and the text colour is
     * kept.
     */
    public static void setButtonOnOff(Context ctx, int id, boolean onOff, boolean enable)
    {
        Settings settings = new Settings(ctx);
        Activity activity = (Activity) ctx;
        View view = activity.findViewById(id);

        if (enable)
        {
            view.setEnabled(onOff);
        }
        view.setVisibility(Button.VISIBLE);

        if (onOff)
        {
            if (settings.darkThemeSelected())
            {
                view.setBackgroundResource(R.drawable.button_grijs_5);
            }
            else
            {
                view.setBackgroundResource(R.drawable.button_grijs_e);
            }
        }
        else
        {
            if (settings.darkThemeSelected())
            {
                view.setBackgroundResource(R.drawable.button_grijs_3);
            }
            else
            {
                view.setBackgroundResource(R.drawable.button_grijs_8);
            }
        }
    }

    /**
     * Does nothing if the source is missing, and overwrites an existing target. All I/O errors are
     * swallowed, so the caller gets no sign that a copy failed.
     */
    public static void fileCopy(File from, File to)
    {
        try
        {
            if (from.exists())
            {
                FileInputStream fis = new FileInputStream(from);
                FileOutputStream fos = new FileOutputStream(to);

                FileChannel src = fis.getChannel();
                FileChannel dst = fos.getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                fis.close();
                fos.close();
            }
        }
        catch (Exception ignored) { }
    }

    public static LatLng coordinate2LatLng(Coordinate coord)
    {
        // Converts the app's Coordinate to the Maps LatLng and back; the reverse below uses the
        // two-argument Coordinate constructor.
        return new LatLng(coord.getLatitude(), coord.getLongitude());
    }

    public static Coordinate latLng2Coordinate(LatLng latlng)
    {
        return new Coordinate(latlng.latitude, latlng.longitude);
    }

    /**
     * Counter for generateViewId on old devices. It is atomic so that concurrent callers never get
     * the same id.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    // Krijg view id's op dezelfde manier als View.generateViewId() op oudere versies
    public static int generateViewId()
    {
        // API levels below 17 have no View.generateViewId, so the same algorithm is copied here.
        // The compare-and-set loop retries when another thread took the value first. Ids wrap from
        // 0x00FFFFFF back to 1, which keeps them below the range Android reserves for resource ids
        // built with the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            int viewId;
            int nextId;
            do
            {
                viewId = sNextGeneratedId.get();
                nextId = viewId + 1;
                if (nextId > 0x00FFFFFF)
                {
                    nextId = 1;
                }
            } while (!sNextGeneratedId.compareAndSet(viewId, nextId));
            return viewId;
        }
        else
        {
            return View.generateViewId();
        }
    }

    /**
     * Rounds to the nearest pixel: 50 dp at density 2.75 is 137.5, which becomes 138.
     */
    public static int dpToPx(Context ctx, int dp)
    {
        //convert dp to pixels
        float density = ctx.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public static int spToPx(Context ctx, int sp)
    {
        // Unlike dpToPx, the pixel value is truncated, not rounded, and it follows the user's font
        // scale.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Starts from the plain abundance text. When the observation has a scale id, the result
     * becomes "(scale name: value)", where value is the name of the scale code if one is set and
     * otherwise the raw abundance. Each database is opened only for its single lookup and closed
     * right after.
     */
    public static String getAbundany(Context ctx, JSONObject observation)
    {
        String result = JSONutils.getJSONString(observation, Constants.JSON_OBSERVATION_ABUNDANCE);
        int scaleID = JSONutils.getJSONInt(observation, Constants.JSON_OBSERVATION_SCALE_ID);
        int scalecodeID = JSONutils.getJSONInt(observation, Constants.JSON_OBSERVATION_SCALECODE_ID);
        if (scaleID != 0)
        {
            ScaleDB scaleDB = new ScaleDB(ctx).open();
            String scaleName = scaleDB.getName(scaleID);
            scaleDB.close();

            if (scalecodeID > 0)
            {
                ScalecodeDB scalecodeDB = new ScalecodeDB(ctx).open();
                result = scalecodeDB.getName(scalecodeID);
                scalecodeDB.close();
            }
            result = "(" + scaleName + ": " + result + ")";
        }
        return result;
    }

    /**
     * Accepts anything Double.parseDouble does, including "NaN", "Infinity", exponents such as
     * "1e3" and surrounding whitespace. Null makes parseDouble throw a NullPointerException, which
     * this catch does not handle.
     */
    public static boolean isNumeric(String string)
    {
        try
        {
            Double.parseDouble(string);
            return true;
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
    }

    public static boolean isInteger(String string)
    {
        try
        {
            if (!isNumeric(string))
            {
                return false;
            }
            else
            {
                // The fraction is found by subtracting the value cast to int, so "3.0" gives true
                // and "3.5" gives false. The cast saturates at the int range, so "1e10" leaves
                // 10,000,000,000 - 2,147,483,647 and gives false.
                double d = Double.parseDouble(string);
                double e = (int) d; // Houd restant af
                d = d - e;
                //noinspection SimplifiableIfStatement
                return d == 0;
            }
        }
        catch (NumberFormatException ignored)
        {
            return false;
        }
    }

    /**
     * Moves a file or folder tree. Folders are created at the target, their children are moved one
     * by one, and the then-empty source folder is deleted. Files are moved with renameTo after
     * their parent folder exists. Only a failed folder creation throws. The results of delete and
     * renameTo are not checked.
     */
    public static void moveDirectory(Context ctx, File sourceLocation, File targetLocation) throws IOException
    {
        debugLog(ctx, "Move " + sourceLocation.toString() + " to " + targetLocation.toString(), true);

        if (sourceLocation.isDirectory())
        {
            if (!targetLocation.exists())
            {
                if (!targetLocation.mkdirs())
                {
                    throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
                }
            }

            String[] children = sourceLocation.list();
            for (String child : children)
            {
                moveDirectory(ctx, new File(sourceLocation, child), new File(targetLocation, child));
            }
            sourceLocation.delete();
        }
        else
        {
            File parent = targetLocation.getParentFile();
            if ((parent != null) && (!parent.exists()))
            {
                if (!parent.mkdirs())
                {
                    throw new IOException("Cannot create dir " + parent.getAbsolutePath());
                }
            }
            sourceLocation.renameTo(targetLocation);
        }
    }

    /**
     * Reverses the order of the dash-separated parts, so "a-b-c" becomes "c-b-a". Calling it twice
     * gives back the original.
     */
    public static String rotateDate(String oldDate)
    {
        String[] parts = oldDate.split("-");

        StringBuilder result = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--)
        {
            result.append(parts[i]);
            if (i > 0)
            {
                result.append("-");
            }
        }

        return result.toString();
    }

    /**
     * The storage root from Settings must be an existing folder, and a small file must be writable
     * in wrnpro/temp. Reaching that folder through getDir also creates the wrnpro folders if they
     * are missing.
     */
    public static boolean sdCardValid(Context ctx)
    {
        // De gekozen map bestaat en heeft tenminste schrijfrechten
        Settings settings = new Settings(ctx);

        File file = new File(settings.getSDCard());
        if (!file.isDirectory())
        {
            return false;
        }
        try
        {
            file = new File(getDir(ctx, "temp") + "test.tst");

            byte[] buf = "test".getBytes();
            int fileSize = buf.length;
            OutputStream os = new FileOutputStream(file);
            os.write(buf, 0, fileSize);
            os.flush();
            os.close();

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * From 1000 upwards the value is shown in kilometres with Constants.kmdf. Below 1000 the
     * metres are truncated, not rounded, so 999.9 gives "999m".
     */
    public static String afstandsString(double afstand)
    {
        if (afstand >= 1000.)
        {
            afstand /= 1000.0;
            return Constants.kmdf.format(afstand) + "km";
        }
        else
        {
            return (int)afstand + "m";
        }
    }

    /**
     * Same great-circle formula as afstandInMeters, except that a null argument is replaced by a
     * default-constructed Coordinate instead of throwing.
     */
    public static double distanceInMeters(Coordinate value1, Coordinate value2)
    {
        if (value1 == null)
        {
            value1 = new Coordinate();
        }
        if (value2 == null)
        {
            value2 = new Coordinate();
        }
        if (value1.getLatitude() == value2.getLatitude() && value1.getLongitude() == value2.getLongitude())
        {
            return 0.0;
        }
        else
        {
            double EarthRadius = 6.371e6;
            double lat1 = grd2rad(value1.getLatitude()), lng1 = grd2rad(value1.getLongitude());
            double lat2 = grd2rad(value2.getLatitude()), lng2 = grd2rad(value2.getLongitude());
            return Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1)) * EarthRadius;
        }
    }

    public static void dismissProgressDialog(ProgressDialog pd)
    {
        // Swallows every error, so a null dialog or one whose window is already gone can be passed
        // without checks.
        try
        {
            pd.dismiss();
        }
        catch (Exception ignored) { }
    }

    /**
     * Tests a coordinate against a GeoJSON geometry. For Polygon, each ring is tested on its own
     * and a hit in any ring returns true. For LineString, a distance of at most 50 from any
     * segment, measured by afstandPuntTotLijn, counts as a hit. For Point, at most 50 m
     * great-circle distance counts. Any other type, or malformed JSON, returns false.
     */
    public static boolean coordinateInLocation(Coordinate latlong, JSONObject location)
    {
        try
        {
            PointF pTarget = new PointF((float) latlong.getLongitude(), (float) latlong.getLatitude());

            String type = location.getString("type");
            switch (type)
            {
                case "Polygon":
                    JSONArray outerRing = location.getJSONArray("coordinates");
                    for (int i = 0; i < outerRing.length(); i++)
                    {
                        ArrayList<PointF> polygon = new ArrayList<>();

                        JSONArray ring = outerRing.getJSONArray(i);
                        for (int j = 0; j < ring.length(); j++)
                        {
                            JSONArray point = ring.getJSONArray(j);
                            double lng = point.getDouble(0);
                            double lat = point.getDouble(1);
                            polygon.add(new PointF((float) lng, (float) lat));
                        }
                        if (isInPolygon(pTarget, polygon))
                        {
                            return true;
                        }
                    }
                    break;
                case "LineString":
                    JSONArray points = location.getJSONArray("coordinates");
                    for (int i = 1; i < points.length(); i++)
                    {
                        JSONArray pt0 = points.getJSONArray(i - 1);
                        double lng0 = pt0.getDouble(0);
                        double lat0 = pt0.getDouble(1);
                        JSONArray pt1 = points.getJSONArray(i);
                        double lng1 = pt1.getDouble(0);
                        double lat1 = pt1.getDouble(1);
                        int distance = F.afstandPuntTotLijn(latlong, lng0, lat0, lng1, lat1);
                        if (distance <= 50)
                        {
                            return true;
                        }
                    }
                    break;
                case "Point":
                    JSONArray pt = location.getJSONArray("coordinates");
                    double lng = pt.getDouble(0);
                    double lat = pt.getDouble(1);
                    if (F.afstandInMeters(latlong, new Coordinate(lat, lng, 0)) <= 50)
                    {
                        return true;
                    }
            }
        }
        catch (JSONException ignored) { }
        return false;
    }

    /**
     * Returns the middle of the bounding box of all positions across every ring or point. This is
     * not the area centroid, so for an L-shaped polygon the result can lie outside it. For an
     * unknown type the start values stay 999 and -999, and the midpoint becomes (0, 0). Malformed
     * JSON gives a default Coordinate.
     */
    public static Coordinate locationCenter(JSONObject location)
    {
        try
        {
            double LatMin = 999;
            double LatMax = -999;
            double LongMin = 999;
            double LongMax = -999;
            String type = location.getString("type");
            switch (type)
            {
                case "Polygon":
                    JSONArray outerRing = location.getJSONArray("coordinates");
                    for (int i = 0; i < outerRing.length(); i++)
                    {
                        JSONArray ring = outerRing.getJSONArray(i);
                        for (int j = 0; j < ring.length(); j++)
                        {
                            JSONArray point = ring.getJSONArray(j);
                            double lng = point.getDouble(0);
                            double lat = point.getDouble(1);
                            if (lat < LatMin)
                            {
                                LatMin = lat;
                            }
                            if (lat > LatMax)
                            {
                                LatMax = lat;
                            }
                            if (lng < LongMin)
                            {
                                LongMin = lng;
                            }
                            if (lng > LongMax)
                            {
                                LongMax = lng;
                            }
                        }
                    }
                    break;
                case "LineString":
                    JSONArray points = location.getJSONArray("coordinates");
                    for (int i = 0; i < points.length(); i++)
                    {
                        JSONArray pt0 = points.getJSONArray(i);
                        double lng0 = pt0.getDouble(0);
                        double lat0 = pt0.getDouble(1);
                        if (lat0 < LatMin)
                        {
                            LatMin = lat0;
                        }
                        if (lat0 > LatMax)
                        {
                            LatMax = lat0;
                        }
                        if (lng0 < LongMin)
                        {
                            LongMin = lng0;
                        }
                        if (lng0 > LongMax)
                        {
                            LongMax = lng0;
                        }
                    }
                    break;
                case "Point":
                    JSONArray pt = location.getJSONArray("coordinates");
                    double lng = pt.getDouble(0);
                    double lat = pt.getDouble(1);
                    LatMin = lat;
                    LatMax = lat;
                    LongMin = lng;
                    LongMax = lng;

            }
            double latitude = (LatMin + LatMax) / 2;
            double longitude = (LongMin + LongMax) / 2;
            return new Coordinate(latitude, longitude);
        }
        catch (JSONException ignored) { }
        return new Coordinate();
    }

    /**
     * Shows "key: name" when both are present. If the key is empty only the name is shown, and
     * otherwise only the key.
     */
    public static String projectName(JSONObject project)
    {
        String projectKey = JSONutils.getJSONString(project, Constants.JSON_PROJECT_KEY);
        String projectName = JSONutils.getJSONString(project, Constants.JSON_PROJECT_NAME);

        if (projectKey.length() > 0 && projectName.length() > 0)
        {
            return projectKey + ": " + projectName;
        }
        else if (projectKey.length() == 0)
        {
            return projectName;
        }
        else
        {
            return projectKey;
        }
    }

    /**
     * Gathers one Entity for each sample of each visit in the valid projects, leaving out
     * excludedSampleID. Its timestamp is the sample's start, or the latest observation in that
     * sample if that is later. The list is sorted by Entity's natural order and cut to
     * numberVisits. A JSON error in one project skips the rest of that project only. The returned
     * list is a subList view of the sorted list.
     */
    public static List<Entity> getLastVisits(Context ctx, Coordinate coordinate, int numberVisits, String excludedSampleID)
    {
        List<Entity> results = new ArrayList<>();
        ProjectsDB projectsDB = new ProjectsDB(ctx).open();
        ProtocolDB protocolDB = new ProtocolDB(ctx).open();

        // Haal alle geldige bezoeken op. Toon bezoeken in alle projecten.
        List<Project> projects = projectsDB.getProjectsArray(true, coordinate);
        for (Project projectObject : projects)
        {
            try
            {
                JSONObject project = new JSONObject(projectObject.getJSON());
                String projectName = projectName(project);
                String projectID = JSONutils.getJSONString(project, Constants.JSON_PROJECT_ID);
                JSONArray visits = JSONutils.getVisits(ctx, project, false);

                if (visits != null)
                {
                    for (int i = 0; i < visits.length(); i++)
                    {
                        JSONObject visit = visits.getJSONObject(i);

                        String visitID = visit.getString(Constants.JSON_VISIT_ID);

                        String visitNumber = JSONutils.getJSONString(visit, Constants.JSON_VISIT_NUMBER);
                        F.debugLog(ctx, visitNumber);

                        int protocolID = JSONutils.getJSONInt(visit, Constants.JSON_VISIT_PROTOCOL_ID);
                        // The sample number is shown only when the visit's protocol uses samples;
                        // otherwise the entity gets an empty sample number but still keeps its
                        // sample id.
                        boolean usesSamples = protocolDB.getUsesSample(protocolID);

                        JSONArray samples = JSONutils.getSamples(ctx, project, visitID, false);
                        if (samples != null)
                        {
                            for (int s = 0; s < samples.length(); s++)
                            {
                                JSONObject sample = samples.getJSONObject(s);
                                String sampleID = sample.getString(Constants.JSON_SAMPLE_ID);

                                if (!sampleID.equals(excludedSampleID))
                                {
                                    String date = sampleTimestamp(sample, visit, project);

                                    String sampleNumber = JSONutils.getJSONString(sample, Constants.JSON_SAMPLE_NUMBER);
                                    debugLog(ctx, sampleNumber);
                                    JSONArray observations = JSONutils.getObservations(ctx, project, visitID, sampleID, false);
                                    if (observations != null)
                                    {
                                        for (int obs = 0; obs < observations.length(); obs++)
                                        {
                                            JSONObject waarneming = observations.getJSONObject(obs);

                                            // Haal hele tijdstip op van waarneming
                                            String tijdstip = waarneming.getString(Constants.JSON_OBSERVATION_DATE) + " " + waarneming.getString(Constants.JSON_OBSERVATION_TIME);
                                            debugLog(ctx, tijdstip);
                                            // Observation timestamps are "date time" strings
                                            // compared as text, so they must have the same
                                            // fixed-width form as the value sampleTimestamp gives.
                                            if (tijdstip.compareTo(date) > 0)
                                            {
                                                date = tijdstip;
                                            }
                                        }
                                    }
                                    Entity visitEntity;
                                    if (usesSamples)
                                    {
                                        visitEntity = new Entity(projectName, visitNumber, sampleNumber, projectID, visitID, sampleID, date);
                                    }
                                    else
                                    {
                                        visitEntity = new Entity(projectName, visitNumber, "", projectID, visitID, sampleID, date);
                                    }


                                    results.add(visitEntity);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception x)
            {
                debugLog(ctx, "getLastVisits", x);
            }
        }

        protocolDB.close();
        projectsDB.close();

        Collections.sort(results);

        return results.subList(0, Math.min(numberVisits, results.size()));
    }

    /**
     * Builds "startdate starttime" for the sample. A length of 1 means both fields were empty and
     * only the joining space is left, so it falls back to the visit's start, and if that is empty
     * too, to the project's start date alone.
     */
    private static String sampleTimestamp(JSONObject sample, JSONObject visit, JSONObject project)
    {
        String sampleDate = JSONutils.getJSONString(sample, Constants.JSON_SAMPLE_STARTDATE);
        String sampleTime = JSONutils.getJSONString(sample, Constants.JSON_SAMPLE_STARTTIME);
        String date = sampleDate + " " + sampleTime;
        if (date.length() == 1)
        {
            String visitDate = JSONutils.getJSONString(visit, Constants.JSON_VISIT_STARTDATE);
            String visitTime = JSONutils.getJSONString(visit, Constants.JSON_VISIT_STARTTIME);
            date = visitDate + " " + visitTime;
        }
        if (date.length() == 1)
        {
            date = JSONutils.getJSONString(project, Constants.JSON_PROJECT_STARTDATE);
        }
        return date;
    }

    /**
     * Registers three map folders in the three map slots of Settings, in this order. Because each
     * one takes the first free slot, this order decides which folder lands in which slot. The
     * second folder sits directly under the storage root, not inside wrnpro.
     */
    public static void trySetMapLocations(Context ctx)
    {
        trySetLocation(ctx, F.getDir(ctx, "maps"));
        trySetLocation(ctx, getSDcardDir(ctx) + "Locus/maps/");
        trySetLocation(ctx, F.getDir(ctx, "osm"));
    }

    // Zet de map op de eerste vrije kaartlocatie
    private static void trySetLocation(Context ctx, String mapDirectory)
    {
        // A folder already in any slot is skipped, so calling this again adds no duplicates. A
        // slot counts as free when it is empty or holds the NOT_USED text. When all three are
        // taken, the folder is not registered.
        Settings settings = new Settings(ctx);

        if (settings.getMapLocation_0().equals(mapDirectory) ||
            settings.getMapLocation_1().equals(mapDirectory) ||
            settings.getMapLocation_2().equals(mapDirectory))
        {
            return; // Al ingeschreven
        }

        if (settings.getMapLocation_0().length() == 0 || settings.getMapLocation_0().equals(ctx.getString(R.string.NOT_USED)))
        {
            settings.setMapLocation_0(mapDirectory);
        }
        else if (settings.getMapLocation_1().length() == 0 || settings.getMapLocation_1().equals(ctx.getString(R.string.NOT_USED)))
        {
            settings.setMapLocation_1(mapDirectory);
        }
        else if (settings.getMapLocation_2().length() == 0 || settings.getMapLocation_2().equals(ctx.getString(R.string.NOT_USED)))
        {
            settings.setMapLocation_2(mapDirectory);
        }
    }

    /**
     * Flips every bit of each UTF-8 byte with XOR 0xFF, so 0x41 becomes 0xBE, then Base64-encodes
     * the bytes and URL-encodes the text for use in a form field. checkPassword sends the password
     * this way. Errors are logged and give "".
     */
    public static String weakEncode(Context ctx, String input)
    {
        // Bytes inverteren, base64 en URL-encoderen
        try
        {
            byte[] b = input.getBytes("UTF-8");
            for (int i = 0; i < b.length; i++)
            {
                b[i] ^= 0xFF;
            }
            //noinspection deprecation
            String result = URLEncoder.encode(android.util.Base64.encodeToString(b, Base64.NO_CLOSE));
            if (result.endsWith(Character.toString('\n')))
            {
                result = result.substring(0, result.length() - 2);
            }

            return result;
        }
        catch (Exception x)
        {
            debugLog(ctx, "weakEncode", x);
            return "";
        }
    }

    public static boolean checkPlayServices(final Activity ctx)
    {
        // WRPro maakt gebruik van google play services, maar de gebruiker kan deze verwijderd hebben
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // If Play services are missing or outdated and the user can fix that, the system dialog
        // for it is shown with request code 9999. Either way the method returns false, so the
        // caller must stop or try again later.
        int resultCode = availability.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (availability.isUserResolvableError(resultCode))
            {
                availability.getErrorDialog(ctx, resultCode, 9999).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Appends a line to a daily gps_<date>.txt file in the log folder on every build, unlike
     * debugLog. Each line starts with the version name and a Constants.tf2 time. A null context
     * writes nothing.
     */
    public static void gpsLog(Context ctx, String text)
    {
        // Schrijf een regel in de gps-log van vandaag
        if (ctx != null)
        {

            String logTimestamp = Constants.df.format(huidigeTijdstip());
            String logTime = (Constants.tf2.format(huidigeTijdstip()));
            String logPath = getDir(ctx, "log") + "gps_" + logTimestamp + ".txt";

            try
            {
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                String version = packageInfo.versionName; // Versienaam van de apk

                FileWriter fw = new FileWriter(logPath, true);
                fw.append(version).append(" ").append(logTime).append(" ").append(text).append("\n");
                fw.close();
            }
            catch (Exception x)
            {
                debugLog(ctx, "Test Logging", x);
            }
        }
    }

    /**
     * Counts matches that don't overlap, since the search goes on after the end of each match:
     * "aaaa" holds "aa" 2 times, not 3.
     */
    public static int numberOfOccurences(String text, String searchstring)
    {
        int counter = 0;
        int startIndex = 0;
        while (startIndex != (-1))
        {
            startIndex = text.indexOf(searchstring, startIndex);
            if (startIndex != (-1))
            {
                counter++;
                startIndex += searchstring.length();
            }
        }
        return counter;
    }

    /**
     * Lists the plain files of wrnpro/<subDir> whose names contain none of the given keywords.
     * Subfolders are left out. A missing or unreadable folder gives an empty list.
     */
    public static ArrayList<File> getLogFiles(Context ctx, String subDir, ArrayList<String> shouldNotContain)
    {
        ArrayList<File> fileList = new ArrayList<>();
        File logdir = new File(F.getDir(ctx, subDir));
        File[] files = logdir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (!file.isDirectory())
                {
                    String fileName = file.getName();
                    boolean copy = true;
                    for (String keyword : shouldNotContain)
                    {
                        if (fileName.contains(keyword))
                        {
                            copy = false;
                            break;
                        }
                    }
                    if (copy)
                    {
                        fileList.add(file);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Turns the files into absolute paths and passes them to zip, which stores each one under its
     * file name only.
     */
    public static void zipFiles(Context ctx, ArrayList<File> listOfFiles, String toFilePath)
    {
        try
        {
            String[] paths = new String[listOfFiles.size()];

            int i = 0;
            for (File file : listOfFiles)
            {
                paths[i] = file.getAbsolutePath();
                i++;
            }

            F.zip(ctx, paths, toFilePath);
        }
        catch (Exception x)
        {
            debugLog(ctx, "zipFiles: " + x.toString(), true);
        }
    }

    // Afstand van een punt tot een locatie; 0 als het punt binnen een polygon ligt
    public static int distanceToPolygon(Context ctx, Coordinate latlong, JSONObject location)
    {
        // Distance in metres from the point to the nearest edge of a GeoJSON geometry, or 0 when
        // it lies inside any ring. For polygons each ring is closed by pairing its first point
        // with its last. A LineString with a single point keeps Integer.MAX_VALUE. An unknown type
        // or malformed JSON also gives 0, the same value as inside.
        try
        {
            String type = location.getString("type");
            switch (type)
            {
                case "Polygon":
                    JSONArray outerRing = location.getJSONArray("coordinates");
                    int minimalDistance = Integer.MAX_VALUE;
                    for (int i = 0; i < outerRing.length(); i++)
                    {
                        JSONArray ring = outerRing.getJSONArray(i);
                        // The inside test runs before the edge loop, so a point inside the ring
                        // returns 0 without measuring any edges.
                        if (F.isInPolygon(ctx, latlong, ring))
                        {
                            return 0;
                        }

                        for (int j = 0; j < ring.length(); j++)
                        {
                            JSONArray pointA = null;
                            if (j == 0)
                            {
                                pointA = ring.getJSONArray(ring.length() - 1);
                            }
                            else
                            {
                                pointA = ring.getJSONArray(j - 1);
                            }
                            JSONArray PointB = ring.getJSONArray(j);

                            int distance = distancePointToLine(latlong, PointB.getDouble(0), PointB.getDouble(1), pointA.getDouble(0), pointA.getDouble(1));
                            if (distance < minimalDistance)
                            {
                                minimalDistance = distance;
                            }
                        }
                    }
                    return minimalDistance;
                case "MultiPolygon":
                    // A MultiPolygon nests one level deeper: a list of polygons, each a list of
                    // rings. Every ring gets the same inside test and edge scan as above.
                    JSONArray innerRings = location.getJSONArray("coordinates");
                    minimalDistance = Integer.MAX_VALUE;
                    for (int i = 0; i < innerRings.length(); i++)
                    {
                        JSONArray ring = innerRings.getJSONArray(i);
                        for (int k = 0; k < ring.length(); k++)
                        {
                            JSONArray polygon = ring.getJSONArray(k);
                            if (F.isInPolygon(ctx, latlong, polygon))
                            {
                                return 0;
                            }
                            for (int j = 0; j < polygon.length(); j++)
                            {
                                JSONArray pointA = null;
                                if (j == 0)
                                {
                                    pointA = polygon.getJSONArray(polygon.length() - 1);
                                }
                                else
                                {
                                    pointA = polygon.getJSONArray(j - 1);
                                }
                                JSONArray PointB = polygon.getJSONArray(j);

                                int distance = distancePointToLine(latlong, PointB.getDouble(0), PointB.getDouble(1), pointA.getDouble(0), pointA.getDouble(1));
                                if (distance < minimalDistance)
                                {
                                    minimalDistance = distance;
                                }
                            }
                        }
                    }
                    return minimalDistance;
                case "LineString":
                    JSONArray points = location.getJSONArray("coordinates");
                    minimalDistance = Integer.MAX_VALUE;
                    for (int i = 1; i < points.length(); i++)
                    {
                        JSONArray pt0 = points.getJSONArray(i - 1);
                        double lng0 = pt0.getDouble(0);
                        double lat0 = pt0.getDouble(1);
                        JSONArray pt1 = points.getJSONArray(i);
                        double lng1 = pt1.getDouble(0);
                        double lat1 = pt1.getDouble(1);
                        int distance = distancePointToLine(latlong, lng0, lat0, lng1, lat1);
                        if (distance < minimalDistance)
                        {
                            minimalDistance = distance;
                        }
                    }
                    return minimalDistance;
                case "Point":
                    JSONArray pt = location.getJSONArray("coordinates");
                    double lng = pt.getDouble(0);
                    double lat = pt.getDouble(1);
                    return (int) F.afstandInMeters(latlong, new Coordinate(lat, lng, 0));
            }
        }
        catch (JSONException e)
        {
            F.debugLog(ctx, "distanceToPolygon", e);
        }
        return 0;
    }

    /**
     * Flattens the area around the point by scaling longitude differences by k = cos(latitude); at
     * latitude 60° k is 0.5, so a degree of longitude counts for half a degree of latitude. The
     * nearest point on the segment is found there, and its great-circle distance is measured with
     * afstandInMeters.
     */
    public static int distancePointToLine(Coordinate coord, double x1, double y1, double x2, double y2)
    {
        // Afstand in meters van een punt tot het lijnstuk van (x1, y1) tot (x2, y2), met lengtegraad als x en breedtegraad als y
        double lng = coord.getLongitude();
        double lat = coord.getLatitude();

        double A = y2 - y1; // "Delta y" between P1 and P2
        double B = x2 - x1; // "Delta x" between P1 and P2
        double k = Math.cos(grd2rad(lat)); // a degree of longitude is k times a degree of latitude

        // t: fraction along P1-P2 of the point on the segment nearest to the coordinate
        double t = (A*A + B*B == 0) ? 0 : Math.max(0, Math.min(1, ((lng - x1)*B*k*k + (lat - y1)*A) / (B*B*k*k + A*A)));
        return (int) afstandInMeters(coord, new Coordinate(y1 + t*A, x1 + t*B, 0));
    }

    /**
     * Returns the species name, followed by ", activity name" only when activityID is positive.
     */
    public static String getSpeciesText(Context ctx, int speciesID, int activityID)
    {
        SpeciesDB speciesDB = new SpeciesDB(ctx).open();
        String result = speciesDB.getName(speciesID);
        speciesDB.close();
        if (activityID > 0)
        {
            ActivityDB activityDB = new ActivityDB(ctx).open();
            String activity = activityDB.getName(activityID);
            activityDB.close();

            result += ", " + activity;
        }
        return result;
    }

    public static int getSpinnerPosition(Spinner spinner)
    {
        // A spinner with nothing selected reports -1, which is turned into 0 so callers can index
        // a list directly.
        int result = spinner.getSelectedItemPosition();
        return result < 0 ? 0 : result;
    }

    public static Uri uriFromFile(Context ctx, File file)
    {
        if (ctx != null)
        {
            F.debugLog(ctx, "File: " + file.getAbsolutePath(), false);

            // The authority "<package>.provider" must match the FileProvider declared in the
            // manifest, and the file must lie in a folder that provider shares, or getUriForFile
            // throws. A null context returns null.
            Uri result = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", file);

            F.debugLog(ctx, "Uri: " + result.toString(), false);
            return result;
        }
        return null;
    }

    /**
     * Replaces each character found in from with the character at the same index in to, and copies
     * any other character unchanged. The two strings must stay the same length and in the same
     * order, or letters map to the wrong replacements.
     */
    public static String removeDiacritics(String dirtyString)
    {
        String from = "ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖØÙÚÛÜÝàáâãäåæçèéêëìíîïđñòóôöøùúûüý";
        String to = "AAAAAAACEEEEIIIIDNOOOOOOUUUUYaaaaaaaceeeeiiiidnooooouuuuy";

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < dirtyString.length(); i++)
        {
            char c = dirtyString.charAt(i);
            int loc = from.indexOf(c);
            if (loc < 0)
            {
                result.append(c);
            }
            else
            {
                result.append(to.charAt(loc));
            }
        }

        return result.toString();
    }

    /**
     * Puts the delimiter before every element and then cuts off the first one: "," with ["a","b"]
     * builds ",a,b" and returns "a,b". A single element is returned as it is.
     */
    public static String stringJoin(String delimiter, String[] parts)
    {
        if (parts.length == 0)
        {
            return "";
        }
        else if (parts.length == 1)
        {
            return parts[0];
        }
        else
        {
            StringBuilder strJoin = new StringBuilder();
            for (String element : parts)
            {
                strJoin.append(delimiter).append(element);
            }
            return strJoin.substring(String.valueOf(delimiter).length()); // Haal voorste delimiter weg
        }
    }

    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            View view = null;
            // Waits up to ten times 100 ms, about one second, for a view to get focus, because the
            // keyboard can only be hidden through a focused window's token. The wait blocks the
            // calling thread, and if no view gets focus, nothing happens.
            for (int i = 0; i < 10; i++)
            {
                view = activity.getCurrentFocus();
                if (view != null)
                {
                    break;
                }
                else
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ignored) { }
                }
            }

            if (view != null)
            {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

    }

    /**
     * Runs network calls synchronously, so it must not run on the main thread, where Android
     * rejects network access. It first requires status 3 and fetches the check URL with a GET. An
     * empty reply means no internet, and any reply other than exactly "NOK" means the domain is
     * wrong. Only then are the user name and weakEncode'd password posted to the same URL, and the
     * reply text is returned. The result is also sent to caller, if given, as a PASSWORD_RESULT
     * message.
     */
    public static String checkPassword(Context ctx, Handler caller)
    {
        String response = "";
        try
        {
            if (F.getNetworkStatus(ctx) == 3) // 1 = geen verbinding, 2 = verbinding, geen internet, 3 = internet
            {
                // Ga na of adres wel bereikbaar is
                String urlPasswordCheck = Constants.getUrlPasswordCheck(ctx);
                String check = F.download(ctx, urlPasswordCheck);
                if (check.equals(""))
                {
                    response = ctx.getString(R.string.NO_INTERNET);
                }
                else if (!check.equals("NOK"))
                {
                    response = ctx.getString(R.string.DOMAIN_NOK);
                }
                else
                {
                    Settings settings = new Settings(ctx);
                    OkHttpClient client = new OkHttpClient.Builder().
                            connectTimeout(60L, TimeUnit.SECONDS).
                            writeTimeout(60L, TimeUnit.SECONDS).
                            readTimeout(60L, TimeUnit.SECONDS).
                            build();

                    MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("grant_type", "password")
                            .addFormDataPart("username", settings.getUserName())
                            .addFormDataPart("password", F.weakEncode(ctx, settings.getPassword()))
                            .build();

                    // An invalid URL makes Request.Builder.url throw IllegalArgumentException.
                    // That is outside the inner try, so it reaches the outer catch and is reported
                    // as an invalid company name.
                    Request request =
                            new Request.Builder()
                                    .url(Constants.getUrlPasswordCheck(ctx))
                                    .post(body)
                                    .build();

                    try (Response result = client.newCall(request).execute())
                    {
                        ResponseBody responseBody = result.body();
                        if (responseBody != null)
                        {
                            response = responseBody.string();
                        }
                    }
                    catch (Exception x)
                    {
                        response = ctx.getString(R.string.NO_INTERNET);
                        F.debugLog(ctx, "checkPassword: " + x.toString(), true);
                    }
                }
            }
            else
            {
                response = ctx.getString(R.string.NO_INTERNET);
            }
        }
        catch (IllegalArgumentException x)
        {
            debugLog(ctx, "checkPassword", x.getLocalizedMessage());
            response = ctx.getString(R.string.INVALID_COMPANY_NAME);
        }
        catch (Exception x)
        {
            debugLog(ctx, "checkPassword", x.getLocalizedMessage());
            response = x.toString();
            // Other exceptions are shown as their own text, cut to 40 characters plus "..." to fit
            // the message.
            if (response.length() > 40)
            {
                response = response.substring(0, 40) + "...";
            }
        }

        if (caller != null)
        {
            Message msg = new Message();
            msg.what = F.PASSWORD_RESULT;
            msg.obj = response;
            caller.sendMessage(msg);
        }

        return response;

    }

    /**
     * Gzips the string's bytes in the platform's default charset. The output buffer starts at the
     * string's length as a size hint only. Closing the GZIP stream first writes its trailer, and
     * only then are the bytes complete enough to read.
     */
    public static byte[] compress(String string) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(string.getBytes());
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }

    //region zip
    private static final int BUFFER = 100000;

    /**
     * Writes one zip holding each listed file under its name after the last "/", with folders
     * dropped, read through a 100,000-byte buffer. Two inputs with the same name clash, and
     * ZipOutputStream throws on the duplicate entry. Any exception is logged with force and stops
     * the remaining files.
     */
    public static void zip(Context ctx, String[] files, String zipFileName)
    {
        try
        {
            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte[] data = new byte[BUFFER];

            for (String file : files)
            {
                Log.v("Compress", "Adding: " + file);
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        }
        catch (Exception x)
        {
            debugLog(ctx, "zip: " + x.toString(), true);
        }
    }
    //endregion

    public static String text2zippedBase64(String text)
    {
        // Gzips and then Base64-encodes the text, returning "" if compression fails.
        try
        {
            byte[] compressed = compress(text);
            return android.util.Base64.encodeToString(compressed, Base64.NO_CLOSE);
        }
        catch (Exception x)
        {
            return "";
        }
    }

    public static void wait(int time)
    {
        try
        {
            // Sleeps the calling thread for time milliseconds. An interrupt just ends the sleep
            // early and is swallowed.
            Thread.sleep(time);
        }
        catch (InterruptedException ignored) { }
    }

    public static int getPermissionExplainResource()
    {
        // Android 10 (API 29) and later get a different permission explanation than older
        // versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.string.PERMISSION_EXPLAIN_V29 : R.string.PERMISSION_EXPLAIN_V28;
    }

    public static String boolean2string(boolean booleanValue)
    {
        // Encodes a boolean as the single letters "Y" or "N".
        return booleanValue ? "Y" : "N";
    }
}
