/*
 * Lists the recorded tracks with their length. onCreate starts a worker thread that has TrackDB
 * produce KML, lists the kml directory, measures the path in each file from its coordinates and
 * keeps those longer than 20 m in trackData, keyed by file name without ".kml". The worker reaches
 * the views only through the handler: SHOW_DATE shows the file being read in tvTop, and SHOW_DATA
 * builds the list on the UI thread. Each entry shows its name and length, and its info icon opens
 * ExportFileActivity for that KML file.
 */
package nl.selriro.wrnpro.locatie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.ExportFileActivity;
import nl.selriro.wrnpro.database.TrackDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.instellingen.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Tracks extends Activity
{
    /**
     * Message codes that handleMessage switches on.
     */
    private static final int SHOW_DATA = 97;
    private static final int NO_KML = 98;
    private static final int SHOW_DATE = 96;
    
    /**
     * Set by the worker before SHOW_DATE is sent; the handler shows whatever value the field holds
     * when it handles the message.
     */
    private String processDate;
    private TextView tvTop;
    private Context ctx;
    Settings settings;
    /**
     * Maps a KML file name without extension to the summary lines shown under it.
     */
    TreeMap<String, ArrayList<String>> trackData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Apply screen colour
        F.setScreenColor(this);

        setContentView(R.layout.tracks);
        ctx = this;
        
        settings = new Settings(this);

        tvTop = findViewById(R.id.tvTop);

        // Created before the worker that fills it is started.
        trackData = new TreeMap<>();
        startTrackThread();
    }
    
    //start the process that reads the database, converts it to KML and collects
    //summary information for each track
    private void startTrackThread()
    {
        // The wait text stays visible until a SHOW_DATA message hides it.
        tvTop.setVisibility(View.VISIBLE);
        tvTop.setText(R.string.PLEASE_WAIT);
        Thread th = new Thread(showDataRunnable);
        th.start();
    }

    //perform the actual fetching of data
    Runnable showDataRunnable = () ->
    {
        try
        {
            getTracks();
            // getTracks already sends SHOW_DATA when the directory can be listed; this second
            // message only redraws, because showList clears the layout first, and it also hides
            // the wait text when listFiles returned null.
            Tracks.this.handler.sendEmptyMessage(SHOW_DATA);    //sends a message to the handler to draw the data
        }
        catch (Exception e)
        {
            F.debugLog(ctx, "showDataRunnable", e); //error
        }
    };

    private void getTracks()
    {
        try
        {
            TrackDB mdb = new TrackDB(ctx).open();
            // The conversion runs to completion before the kml directory is listed.
            mdb.convert2KML();
            mdb.close();

            File dir = new File(F.getDir(ctx, "kml"));
            
            // listFiles returns null when the directory is missing or can't be read; then no
            // entries are added.
            File[] fileList = dir.listFiles();

            if (fileList != null)
            {
                for (File f : fileList)
                {
                    File file = f.getAbsoluteFile();

                    //Process the file
                    processDate = file.getName();   //get filename
                    // Tells the UI thread to show the name of the file now being measured.
                    handler.sendEmptyMessage(SHOW_DATE);
                    // The length in metres is truncated to an int and only tracks over 20 m are
                    // kept: 20.9 m becomes 20 and is dropped, while 21.4 m becomes 21 and is
                    // listed.
                    int len = (int)getTrackLength(file);
                    if (len > 20)
                    {
                        ArrayList<String> trackInfo = new ArrayList<>();
                        trackInfo.add(getString(R.string.TRACK) + ": " + F.afstandsString(len));
                        // For track1.kml the key is track1; the TreeMap holds one entry per name.
                        trackData.put(processDate.replace(".kml", ""), trackInfo);
                    }
                }
                
                //No more files; signal to the handler to draw the data
                handler.sendEmptyMessage(SHOW_DATA);

            }
        }
        catch (Exception e)
        {
            //error
            handler.sendEmptyMessage(SHOW_DATA);
        }
    }

    /**
     * Adds up F.distanceInMeters between consecutive points of every coordinates element in the
     * KML file and returns the sum in metres.
     */
    private double getTrackLength(File file)
    {
        double length = 0;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document xmlDocument = builder.parse(file);
            XPath path = XPathFactory.newInstance().newXPath();
            // //coordinates selects every coordinates element at any depth, so every element in
            // the file adds to the sum.
            NodeList nodeList = (NodeList) path.evaluate("//coordinates", xmlDocument, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Element elm = (Element) nodeList.item(i);
                String coords = elm.getTextContent().trim();

                if(!coords.isEmpty())
                {
                    // previous starts empty for each element, so no distance is added between the
                    // end of one element and the start of the next.
                    Coordinate previous = null;
                    String[] lines = coords.split("\n");

                    for (String line : lines)
                    {
                        line = line.trim();

                        String[] fields = line.split(",");

                        // KML tuples are lon,lat,alt, and only lines with exactly three fields
                        // count: a tuple without altitude, or several space-separated tuples on
                        // one line, is skipped.
                        if (fields.length == 3)
                        {
                            //add a coordinate
                            Coordinate c = new Coordinate(F.toDoubleSafe(fields[1]), F.toDoubleSafe(fields[0]));
                            // Three valid points A, B and C add distance(A,B) and then
                            // distance(B,C).
                            if (previous != null) length += F.distanceInMeters(previous, c);
                            previous = c;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On a parse error the length summed so far is returned, or 0 if nothing was read.
            F.debugLog(ctx,"getTrackLength: " + e.toString(), true);
        }

        return length;
    }
    
    private void showList()
    {
        final LinearLayout ll = findViewById(R.id.llMain);
        
        // The layout is emptied first, so each SHOW_DATA redraws the list instead of adding to it.
        ll.removeAllViews();
        ll.setPadding(5, 5, 5, 5);

        if (trackData.size() > 0)
        {
            try
            {
                // The keys are copied, sorted ascending and then walked from the end, so entries
                // appear in descending string order of their names.
                Iterator<String> iterator = trackData.descendingKeySet().iterator();
                List<String> keys = new ArrayList<>();
                while (iterator.hasNext())
                {
                    String next = iterator.next();
                    keys.add(next);
                }

                Collections.sort(keys);

                for (int i = keys.size() - 1; i >= 0; i--)
                {
                    String key = keys.get(i);
                    
                    final LinearLayout layout = new LinearLayout(ctx);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    ll.addView(layout);
                    // addView gave the child default LinearLayout parameters, so this cast holds;
                    // the changes are applied back with setLayoutParams.
                    LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    par.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    par.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    par.setMargins(10, 10, 10, 10);
                    par.gravity = Gravity.CENTER_VERTICAL;
                    layout.setLayoutParams(par);
                    layout.setBackgroundResource(settings.darkThemeSelected() ? R.drawable.button_darkgrey : R.drawable.button_lightgrey);
                    
                    final RelativeLayout rl = new RelativeLayout(ctx);
                    layout.addView(rl);
                    rl.setTag(key);

                    final TextView tv = new TextView(ctx);
                    rl.addView(tv);
                    tv.setText(key);

                    LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    tv.setLayoutParams(par2);
                    
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setTextSize(16);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    tv.setPadding(5, 0, 0, 0);
                    // These RelativeLayout parameters replace par2 set above and put the title at
                    // the left, centred vertically.
                    RelativeLayout.LayoutParams parTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    parTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    parTitle.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    tv.setLayoutParams(parTitle);
                    
                    ArrayList<String> dataList = trackData.get(key);
                    boolean hasKML = false;
                    if (dataList != null)
                    {
                        for (String data : dataList)
                        {
                            TextView tv2 = new TextView(ctx);
                            tv2.setText(data);
                            layout.addView(tv2);
                            // Only a line that starts with the TRACK label enables the icon, and
                            // getTracks adds such a line for every entry it stores.
                            if (data.startsWith(getString(R.string.TRACK))) hasKML = true;
                        }
                    }

                    if (hasKML)
                    {
                        final ImageView iv = new ImageView(ctx);
                        iv.setId(F.generateViewId());
                        // The click handler reads the key back from this tag to rebuild the KML
                        // path.
                        iv.setTag(key);
                        iv.setImageResource(R.drawable.ic_info);
                        iv.setPadding(0, 0, 15, 0);

                        iv.setOnClickListener(v ->
                        {
                            String filename = v.getTag().toString();

                            // For key track1 this is the kml directory followed by track1.kml.
                            String path = F.getDir(ctx, "kml") + filename + ".kml";
                            File f = new File(path);
                            
                            // The file can vanish after the list was built; a toast then reports
                            // the path.
                            if (f.exists())
                            {
                                Intent intent = new Intent(ctx, ExportFileActivity.class);
                                intent.putExtra("filename", path);
                                // Passes the KML path, the KML MIME type and an options value to
                                // the export screen.
                                intent.putExtra("action", "application/vnd.google-earth.kml+xml");
                                intent.putExtra("options", 7);
                                startActivity(intent);
                            }
                            else
                            {
                                ToastCompat.makeText(ctx, getString(R.string.FILE_NOT_FOUND) + ": " + path, Toast.LENGTH_SHORT).show();
                            }
                        });

                        rl.addView(iv);
                        RelativeLayout.LayoutParams parIcon = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        parIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        parIcon.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        iv.setLayoutParams(parIcon);
                    }
                }
            }
            catch (Exception e)
            {
                F.debugLog(ctx, "Track showList: " + e.toString(), true);
            }
        }
        else
        {
            // Shown when no file produced a track over 20 m or the directory could not be listed.
            final TextView tv = new TextView(ctx);
            tv.setText(R.string.NO_KML);
            tv.setTextSize(20);
            ll.addView(tv);
        }
    }
    
    //Will be called via the handler: this is necessary if you want to set views to the result of the database fetch thread
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            //Handle the action to be taken
            switch (msg.what)
            {
                case SHOW_DATA:
                    showList();
                    tvTop.setVisibility(View.GONE);
                    break;

                case NO_KML:
                    showList();
                    tvTop.setVisibility(View.GONE);
                    break;

                // Only updates the progress text; the list itself is built on SHOW_DATA.
                case SHOW_DATE:
                    tvTop.setText(processDate);
                    break;
            }
        }
    };

}
