/*
 * Shows the stored tracks as KML files and lets the user open, mail or delete them. onCreate
 * starts a worker thread that regenerates the KML files from the track database and measures each
 * one. It keeps the files whose length is above 20 as "name (distance)" labels, and sends messages
 * to a handler on the main thread. The handler updates the progress dialog, builds the list, or
 * closes the screen when no file exists. Each row has a checkbox, a mail icon and a map icon, and
 * a bottom row holds select-all, delete and mail-selected. cbArray, numberOfCheckeboxesChecked and
 * actOnCbAllChanged keep the checkboxes and the two buttons consistent.
 */
package nl.selriro.wrnpro.locatie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.database.TrackDB;
import nl.selriro.wrnpro.domein.Coordinate;
import nl.selriro.wrnpro.instellingen.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowKml extends Activity {

	/**
	 * Request code for the external KML viewer; onActivityResult closes this screen when that
	 * viewer returns.
	 */
	private static final int GOOGLE_EARTH = 95;
	
	/**
	 * Message codes sent by the worker: SHOW_DATE updates the progress text, SHOW_KML builds the
	 * list and NO_KML closes the screen. KML is only matched as a request code in
	 * onActivityResult.
	 */
	private static final int SHOW_KML 	= 97;
	private static final int NO_KML	  	= 98;
	private static final int KML	  	= 99;
	private static final int SHOW_DATE	= 96;
	
	private Context ctx;

	private int idBtDelete;
	private int idBtMail;
	private int idCbAll;

	/**
	 * Number of checked track boxes; it decides whether delete and mail are enabled and is reset
	 * on every redraw.
	 */
	private int numberOfCheckeboxesChecked = 0;
	/**
	 * View ids of the selectable track checkboxes in list order; today's row is left out, so
	 * select-all, delete and mailing never touch it.
	 */
	private ArrayList<Integer> cbArray;
	/**
	 * Set to false while code changes the select-all box itself, so that box's listener does not
	 * go on to check or uncheck every row.
	 */
	private boolean actOnCbAllChanged = true;
	
	private Settings settings;
	
	/**
	 * Labels written by the worker and rebuilt after deletion; the text before the first space is
	 * the KML file name without extension.
	 */
	String[] tracks = null;
	private ProgressDialog pdWait;
	
	private boolean shortTracksFound = false;
	
	/**
	 * Name of the file being measured; the worker sets it and the handler shows it as progress.
	 */
	private String processDate;
	
	/**
	 * Runs off the main thread and reaches the UI only through handler messages, because Android
	 * views may be touched only on the main thread.
	 */
	Runnable makeKmlRunnable = new Runnable() {
		public void run() {
			TrackDB db = new TrackDB(ctx).open();
			db.convert2KML();
			db.close();

			// Reset before the scan so a flag left from an earlier run does not raise the
			// short-track toast.
			shortTracksFound = false;
			File dirKML  = new File(F.getDir(ctx, "kml"));
			File[] files = dirKML.listFiles();

			if ((files != null) && (files.length != 0)) {
				ArrayList<String> list = new ArrayList<String>();
				for (File file : files) {
					file = file.getAbsoluteFile();
					processDate = file.getName();
					handler.sendEmptyMessage(SHOW_DATE);
					// A track of 20 or less is left out of the list but flagged, so the user is
					// told that some tracks were hidden.
					int length = (int) getTrackLength(file);
					if (length > 20) {
						list.add(processDate.replace(".kml", "") + " (" + F.afstandsString(length)+")");
					} else {
						shortTracksFound = true;
					}
				}
				tracks = new String[list.size()];
				for (int i = 0; i < list.size(); i++)
					tracks[i] = list.get(i);
				// Negating compareTo sorts the labels in descending string order, so "b (..)"
				// comes before "a (..)".
				Arrays.sort(tracks, (o1,o2) -> o1.compareTo(o2)*-1);
				handler.sendEmptyMessage(SHOW_KML);
			} else {
				handler.sendEmptyMessage(NO_KML);
			}
		}
	};

	/**
	 * Created on the main thread, so every message is handled there; it reads tracks, processDate
	 * and shortTracksFound after the worker has set them.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DATE:
				pdWait.setMessage(processDate);
				break;
			case SHOW_KML:
				redrawList();
				if (shortTracksFound) {
					ToastCompat.makeText(ctx, R.string.SHORT_TRACKS, Toast.LENGTH_LONG).show();
					shortTracksFound = false;
				}
				F.dismissProgressDialog(pdWait);
				break;
			case NO_KML:
				ToastCompat.makeText(ctx, R.string.NO_KML, Toast.LENGTH_SHORT).show();
				// With no KML files there is nothing to list, so the screen closes right after the
				// toast.
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		F.setScreenColor(this);
	    
		super.onCreate(savedInstanceState);
		ctx = this;

		settings = new Settings(this);

		// The worker starts before pdWait is assigned, but its messages are handled on the main
		// thread only after onCreate returns, so pdWait is set by the time SHOW_DATE is handled.
		Thread thread =  new Thread(makeKmlRunnable);
		thread.start();
		pdWait = ProgressDialog.show(this, getString(R.string.PLEASE_WAIT), "", true, false);
	}

	/**
	 * Sums the distance between consecutive points inside each coordinates element. The chain
	 * restarts for each element, so the gaps between separate elements are not counted.
	 */
	private double getTrackLength(File file) {
		double distance = 0;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);

			XPath xPath =  XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xPath.evaluate("//coordinates", doc, XPathConstants.NODESET);

			for (int i = 0; i < nodeList.getLength(); i++) {
				Element eElement = (Element) nodeList.item(i);
				String coordinates = eElement.getTextContent().trim();
				if (!coordinates.isEmpty()) {
					Coordinate trackPoint1 = null;
					// Each line is one lon,lat,alt triple. A line without exactly three fields is
					// skipped without breaking the chain. For example, lines "5,52,0" and "6,52,0"
					// give one segment from (52,5) to (52,6).
					for (String coordinate : coordinates.split("\n")) {
						String[] fields = coordinate.trim().split(",");
						if (fields.length == 3) {
							double lat = F.toDoubleSafe(fields[1]); // KML staat als lon,lat
							double lon = F.toDoubleSafe(fields[0]);
							Coordinate trackPoint2 = new Coordinate(lat, lon);
							if (trackPoint1 != null) {					
								distance += F.distanceInMeters(trackPoint1, trackPoint2);
							}
							trackPoint1 = trackPoint2;
						}
					}
				}	
			}	
		} catch (Exception e) {
			// the length measured so far is returned
		}
		return distance;
	}

	/**
	 * Rebuilds the whole screen from tracks with new views, so the selection and the counter start
	 * from zero. When tracks is empty, only the bare layout is shown.
	 */
	private void redrawList() {
		setContentView(R.layout.kml_overview);

		findViewById(R.id.llScreen).setBackgroundColor(F.backgroundColor(ctx, 0));

		numberOfCheckeboxesChecked = 0;
		cbArray = new ArrayList<Integer>();		

		String today = Constants.df.format(F.today());

		if (tracks.length > 0) {
			LinearLayout llMain = findViewById(R.id.llMain);
			llMain.removeAllViews();
			llMain.setPadding(5, 5, 5, 5);

			for (String track : tracks) {
				// This name is kept as the tag of the row, the checkbox and both icons; the
				// delete, mail and view actions read it back.
				final String date = track.substring(0, track.indexOf(' '));

				RelativeLayout rlTrack = new RelativeLayout(ctx);
				llMain.addView(rlTrack);
				rlTrack.setTag(date);

				// The row is added first so that it carries LinearLayout parameters, which this
				// cast needs.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlTrack.getLayoutParams();
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.setMargins(10, 10, 10, 10);
				rlTrack.setLayoutParams(params);
				rlTrack.setBackgroundResource(settings.darkThemeSelected() ? R.drawable.button_grijs_2 : R.drawable.button_grijs_d);

				CheckBox cbTrack = new CheckBox(ctx);
				cbTrack.setId(setView(cbTrack, date, track));

				// The box is made INVISIBLE rather than removed, so it still takes its space and
				// the row layout stays aligned with the others.
				if (track.startsWith(today)) {
					// Today's track cannot be selected
					cbTrack.setVisibility(View.INVISIBLE);
				} else {
					cbArray.add(cbTrack.getId());
				}

				cbTrack.setOnCheckedChangeListener((buttonView, isChecked) -> {
					// Each real state change moves the counter by one. The select-all box is then
					// unchecked with its listener muted, so that one change does not flip every
					// row.
					numberOfCheckeboxesChecked += isChecked ? 1 : -1;
					actOnCbAllChanged = false;
					((CheckBox) ShowKml.this.findViewById(idCbAll)).setChecked(false);
					actOnCbAllChanged = true;
					setButtons();
				});

				ImageView ivMail = new ImageView(ctx);
				ivMail.setId(F.generateViewId());
				ivMail.setTag(date);
				ivMail.setImageResource(settings.darkThemeSelected() ? R.drawable.mail_dark : R.drawable.mail_light);
				ivMail.setPadding(0, 0, 15, 0);
				// The icon passes its own id, so mailKML can read the file name from the icon's
				// tag.
				ivMail.setOnClickListener(v -> mailKML(v.getId()));
				
				ImageView ivGoogle = new ImageView(ctx);
				ivGoogle.setId(F.generateViewId());
				ivGoogle.setTag(date);
				ivGoogle.setImageResource(settings.darkThemeSelected() ? R.drawable.map_dark : R.drawable.map_light);
				ivGoogle.setPadding(0, 0, 25, 0);
				ivGoogle.setOnClickListener(v -> {
						String kmlDate = v.getTag().toString();

						File KmlFile = new File(F.getDir(ctx, "kml"), kmlDate + ".kml");

						Uri kmlUri = F.uriFromFile(ctx,  KmlFile);
						Intent googleEarthIntent = new Intent(Intent.ACTION_VIEW);
						googleEarthIntent.setDataAndType(kmlUri, "application/vnd.google-earth.kml+xml");
						// The read-permission flag lets the viewing app open the file through the
						// returned URI.
						googleEarthIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						try {
							// Started for a result so that returning from the viewer reaches
							// onActivityResult, which closes this screen.
							startActivityForResult(googleEarthIntent, GOOGLE_EARTH);
						} catch (ActivityNotFoundException e) {
							ToastCompat.makeText(ctx, R.string.NO_GOOGLE_EARTH, Toast.LENGTH_LONG).show();
						}
						});

				rlTrack.addView(ivMail);
				rlTrack.addView(ivGoogle);
				rlTrack.addView(cbTrack);

				RelativeLayout.LayoutParams paramsMail = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsMail.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				paramsMail.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				ivMail.setLayoutParams(paramsMail);		

				RelativeLayout.LayoutParams paramsGoogle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Mail sits at the right edge, the map icon to its left and the checkbox at the
				// left edge; these rules refer to the ids set above.
				paramsGoogle.addRule(RelativeLayout.LEFT_OF, ivMail.getId());
				paramsGoogle.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				ivGoogle.setLayoutParams(paramsGoogle);				

				RelativeLayout.LayoutParams paramsCb = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsCb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				paramsCb.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				cbTrack.setLayoutParams(paramsCb);
			}
				
			// Bottom row with select-all, delete and mail-selected; it is built only when at least
			// one track is listed.
			RelativeLayout Fixed = new RelativeLayout(ctx);
			llMain.addView(Fixed);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) Fixed.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.setMargins(10, 10, 10, 10);
			Fixed.setLayoutParams(params);
			Fixed.setBackgroundResource(settings.darkThemeSelected() ? R.drawable.button_grijs_2 : R.drawable.button_grijs_d);

			CheckBox cbAll = new CheckBox(ctx);
			cbAll.setId(setView(cbAll, "", ""));
			idCbAll = cbAll.getId();

			// Only a change made by the user acts here; changes made by code happen while
			// actOnCbAllChanged is false and are ignored.
			cbAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (actOnCbAllChanged) {
					setAllCheckBoxes(isChecked);
					setButtons();
				}
			});

			Button btDelete = new Button(ctx);
			btDelete.setId(setView(btDelete, "", R.string.DELETE));
			idBtDelete = btDelete.getId();
			btDelete.setPadding(25, 0, 25, 0);
			// Files are deleted only after the user confirms in the dialog.
			btDelete.setOnClickListener(v -> new AlertDialog.Builder(ctx)
					.setIcon(R.drawable.alert)
					.setTitle(R.string.DELETE)
					.setMessage(R.string.WARNING_DELETE_KML)
					.setPositiveButton(R.string.YES, (dialog, which) -> deleteKMLs())
					.setNegativeButton(R.string.NO, null).show());

			Button btMail = new Button(ctx);
			btMail.setId(setView(btMail, "", R.string.EMAIL));
			idBtMail = btMail.getId();
			btMail.setOnClickListener(v -> mailKMLs());

			Fixed.addView(cbAll);
			Fixed.addView(btDelete);
			Fixed.addView(btMail);

			RelativeLayout.LayoutParams paramsCb = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsCb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			paramsCb.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			cbAll.setLayoutParams(paramsCb);
			
			RelativeLayout.LayoutParams paramsBt = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsBt.addRule(RelativeLayout.RIGHT_OF, cbAll.getId());
			paramsBt.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			paramsBt.setMargins(25, 0, 25, 0);
			btDelete.setLayoutParams(paramsBt);

			RelativeLayout.LayoutParams paramsBtMail = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsBtMail.addRule(RelativeLayout.RIGHT_OF, btDelete.getId());
			paramsBtMail.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			btMail.setLayoutParams(paramsBtMail);			
			
			setButtons(); // Initialize the non enabled buttons	
		}
	}

	private int setView(Button bt, String id, int textId) {
		return setView(bt, id, getString(textId));
	}

	/**
	 * Shared setup for checkboxes and buttons. It gives the view a fresh id, stores the tag that
	 * later names the KML file, sets the text and style, and returns the id for the caller to
	 * record.
	 */
	private int setView(Button bt, String id, String text) {
		bt.setId(F.generateViewId());
		idBtMail = bt.getId();
		bt.setTag(id);
		bt.setText(text);
		bt.setTextColor(F.textColor(ctx, 1));
		bt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
		bt.setTypeface(null, Typeface.BOLD);
		bt.setTextSize(16);
		bt.setGravity(Gravity.CENTER_VERTICAL);
		bt.setPadding(0, 0, 0, 0);

		return bt.getId();
	}


	/**
	 * Both buttons are enabled only while at least one row is checked.
	 */
	private void setButtons() {
		F.setButtonEnabled(ctx, idBtDelete, numberOfCheckeboxesChecked > 0);
		F.setButtonEnabled(ctx, idBtMail,   numberOfCheckeboxesChecked > 0);
	}

	/**
	 * Setting each row fires that row's listener, which moves the counter and unchecks the
	 * select-all box. So the box is set again with its listener muted, and the counter is then
	 * overwritten with the final total: checking 3 selectable rows gives 3, however many were
	 * already on.
	 */
	private void setAllCheckBoxes(boolean isChecked) {
		for (Integer cbId : cbArray) {
			((CheckBox) findViewById(cbId)).setChecked(isChecked);
		}
		actOnCbAllChanged = false;
		((CheckBox) findViewById(idCbAll)).setChecked(isChecked);
		actOnCbAllChanged = true;
		numberOfCheckeboxesChecked = isChecked ? cbArray.size() : 0;
	}

	/**
	 * Deletes the files of the checked rows, then keeps in tracks only the labels whose file still
	 * exists, so a failed delete keeps its row; then it redraws.
	 */
	private void deleteKMLs() {
		for (int cbId : cbArray) {
			CheckBox cbTracks = findViewById(cbId);
			if (cbTracks.isChecked()) {
				String kmlDate = findViewById(cbId).getTag().toString();
				String kmlName = F.getDir(ctx, "kml") + kmlDate + ".kml";
				File kmlFile = new File(kmlName);
				kmlFile.delete();
			}
		}
		ArrayList<String> left = new ArrayList<>();
		for (String track : tracks)
			if (new File(F.getDir(ctx, "kml") + track.substring(0, track.indexOf(' ')) + ".kml").exists())
				left.add(track);
		tracks = left.toArray(new String[0]);
		redrawList();
	}

	/**
	 * Mails a single file named by the tag of the clicked icon, addressed to the address from
	 * settings.
	 */
	private void mailKML(int buttonId) {
		View bt = findViewById(buttonId);
		String kmlDate = bt.getTag().toString();

		File KmlFile = new File(F.getDir(ctx, "kml"), kmlDate + ".kml");
		Uri kmlUri = F.uriFromFile(ctx,  KmlFile);

		Intent sendMailIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendMailIntent.setType("message/rfc822");
		sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { settings.getEmailAdress() });
		sendMailIntent.putExtra(Intent.EXTRA_STREAM, kmlUri);
		sendMailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.KML_FILE) + " " + kmlDate);
		startActivity(Intent.createChooser(sendMailIntent, getString(R.string.SEND_EMAIL_WITH)));
	}

	/**
	 * Mails every checked file in one message, attached as a list of URIs.
	 */
	private void mailKMLs() {
		Intent sendMailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendMailIntent.setType("text/plain");
		sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { settings.getEmailAdress() });
		sendMailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.KML_FILE));

		ArrayList<Uri> kmlUris = new ArrayList<Uri>();
		
		for (int cbId : cbArray) {
			CheckBox item = findViewById(cbId);
			if (item.isChecked()) {
				String kmlDate = item.getTag().toString();
				File KmlFile = new File(F.getDir(ctx, "kml"), kmlDate + ".kml");
				kmlUris.add(F.uriFromFile(ctx, KmlFile));
			}
		}
		sendMailIntent.putExtra(Intent.EXTRA_STREAM, kmlUris);
		startActivity(Intent.createChooser(sendMailIntent, getString(R.string.SEND_EMAIL_WITH)));
	}


	/**
	 * For KML, the "selected" extra holds a label; everything from " (" on is cut off to get the
	 * file name, so "x (y)" gives "x". A KML result that is not OK or has no data closes the
	 * screen, and so does returning from the viewer.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) { 
			case KML:
				if (resultCode == RESULT_OK && data != null) {
					String selectedDate = data.getStringExtra("selected");
					if (selectedDate.length() > 0) {
						try {
							selectedDate = selectedDate.substring(0, selectedDate.indexOf(" ("));
							File KmlFile = new File(F.getDir(ctx, "kml") + selectedDate + ".kml");
	
							Intent googleEarthIntent = new Intent(Intent.ACTION_VIEW);
							googleEarthIntent.setDataAndType(F.uriFromFile(ctx, KmlFile), "application/vnd.google-earth.kml+xml");
					    	startActivityForResult(googleEarthIntent, GOOGLE_EARTH);
						} catch (Exception e) {
							ToastCompat.makeText(ctx, R.string.NO_GOOGLE_EARTH, Toast.LENGTH_LONG).show();					
						}
					}
				} else {
					finish();
				}
				break;
			case GOOGLE_EARTH:
				finish();
				break;
		}
	}
}
