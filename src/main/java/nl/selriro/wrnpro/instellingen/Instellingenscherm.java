/*
 * Shows one of four preference screens, chosen by the launching intent action. It wires click and
 * change listeners onto whichever preferences that screen contains and keeps each preference's
 * summary in step with its stored value. Long work (clearing map caches, moving files to a chosen
 * directory, the password check and the online company-domain check) runs on background threads.
 * Those threads report back through one Handler by message code, and the handler dismisses
 * progress dialogs and shows toasts on the UI thread. For the account screen, onCreate captures
 * the original credentials so that leaving can finish directly, ask before deleting project data,
 * or restore the originals.
 */
package nl.selriro.wrnpro.instellingen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.Toast;

import java.io.File;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.DialogReturner;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.SendLoggingActivity;
import nl.selriro.wrnpro.activities.UpdateSpecieslistDefaultsActivity;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.locatie.Tracks;

public class Instellingenscherm extends PreferenceActivity implements OnSharedPreferenceChangeListener, DialogReturner
{
	/**
	 * Intent action that picked the XML screen; checkBeforeFinish compares it again to decide
	 * whether the account comparison runs.
	 */
	String action;
	private Settings settings;

	/**
	 * Account values as they were when the account screen opened; set only for the account action
	 * and used by checkBeforeFinish both to detect a change and to restore credentials when the
	 * user declines.
	 */
	String bedrijfsnaam_org;
	String gebruikersnaam_org;
	String wachtwoord_org;
	boolean gebruikProdData_org;

	private Context ctx;

	/**
	 * Message codes posted by the worker threads and dispatched in handleMessage; password results
	 * arrive under F.PASSWORD_RESULT in the same switch.
	 */
	private final static int TOON_RESULTAAT = 99;
	private final static int STOP_THREAD = 98;
	private final static int SET_TITLE = 97;
	private final static int SET_MESSAGE = 96;
	private final static int MOVE_READY = 90;
	private final static int MOVE_FAILED = 91;
	private final static int DOWNLOAD = 93;
	private final static int DOMAIN_RESULT = 100;
	private final static int DELETE_READY = 102;
	private final static int ONLINE_OK = 999;
	private final static int ONLINE_NOK = 998;
	/**
	 * pd belongs to the cache clear, pdMoveSdCard to the directory move and pdWaitForPasswordCheck
	 * to the password check; each is dismissed by its own handler message.
	 */
	private ProgressDialog pd, pdMoveSdCard, pdWaitForPasswordCheck;

	/**
	 * modus becomes MODUS_CHECK_PASSWORD only when the user taps the password-check preference; an
	 * OK password result shows a toast and leaves the screen only in that mode.
	 */
	private final static int MODUS_CHECK_PASSWORD = 1;
	private int modus = 0;
	/**
	 * Written by domainCheckThread on a worker thread and read by the handler once DOMAIN_RESULT
	 * arrives.
	 */
	private boolean domainOk;

	/**
	 * Opens the track activity only when the key matches; returning true marks the click as
	 * handled either way.
	 */
	public OnPreferenceClickListener onTrackPreferenceClick = preference ->
	{
		if (preference.getKey().equals(getString(R.string.EXPORT_TRACK)))
		{
			Intent i = new Intent(this, Tracks.class);
			startActivity(i);
		}
		return true;
	};

	/**
	 * Started for a result under the DOWNLOAD code; the fixed-location summary is refreshed from
	 * settings in onResume when this screen returns.
	 */
	public OnPreferenceClickListener onFixedLocationPreferenceClick = preference ->
	{
		if (preference.getKey().equals(getString(R.string.vaste_lat_key)))
		{
			Intent i = new Intent(this, VasteLocatie.class);
			startActivityForResult(i, DOWNLOAD);
		}
		return true;
	};

	public OnPreferenceClickListener specieslistSettingsPreferenceClick = preference ->
	{
		Intent i = new Intent(this, UpdateSpecieslistDefaultsActivity.class);
		startActivity(i);
		return true;
	};

	/**
	 * The mode is set before the check starts so the handler knows the coming password result came
	 * from an explicit check.
	 */
	public OnPreferenceClickListener onPasswordCheckPreferenceClick = preference ->
	{
		modus = MODUS_CHECK_PASSWORD;
		doCheckPassword();
		return true;
	};

	/**
	 * Target directory from the chooser; written on the UI thread before dirMoveThread starts,
	 * then read by that thread.
	 */
	private String chosenDir = "";

	public OnPreferenceClickListener onSdCardPreferenceClick = new OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			// The chooser opens at the current storage directory; on a pick the progress dialog is
			// shown before the move thread starts, so MOVE_READY or MOVE_FAILED always finds a
			// dialog to dismiss.
			DirectoryChooserDialog dlg = new DirectoryChooserDialog(ctx, dir ->
			{
				chosenDir = dir;
				pdMoveSdCard = new ProgressDialog(ctx);
				pdMoveSdCard.setTitle(getString(R.string.MOVING));
				pdMoveSdCard.show();
				new Thread(dirMoveThread).start();
			});
			dlg.chooseDirectory(settings.getSDCard());
			return true;
		}
	};

	private boolean warningBrightnessShown = false; // Popup van gebruik brightness slechts eenmaal tonen
	/**
	 * Reapplies the screen colour through F.setScreenColor whenever brightness changes; returning
	 * true lets the preference keep the new value.
	 */
	Preference.OnPreferenceChangeListener brightnessChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference,
										  Object newValue)
		{
			F.setScreenColor((Activity) ctx);
			return true;
		}
	};

	public OnPreferenceClickListener onMapLocationsPreferenceClick = new OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			Intent i = new Intent(ctx, MapLocations.class);
			startActivity(i);
			return true;
		}
	};

	public OnPreferenceClickListener onLoggingPreferenceClick = new OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			Intent i = new Intent(ctx, SendLoggingActivity.class);
			startActivity(i);
			return true;
		}
	};

	public OnPreferenceClickListener onOsmClearCachePreferenceClick = new OnPreferenceClickListener()
	{

		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			// Wis de tegel- en render-caches in een aparte thread
			pd = ProgressDialog.show(ctx, getString(R.string.CLEAR_CACHE),
					getString(R.string.SEVERAL_MINUTES), true, false);
			// Builds a '#'-separated list of three directories: OSM and OSMinverted under the tile
			// cache, plus the render directory; deleteThread splits it again. The names are
			// appended straight to the F.getDir result with no separator added here.
			deleteDirs = F.getDir(ctx, ".tilecache")
					+ "OSM";
			deleteDirs = deleteDirs + "#"
					+ F.getDir(ctx, ".tilecache")
					+ "OSMinverted";
			deleteDirs = deleteDirs + "#"
					+ F.getDir(ctx, "render");
			new Thread(deleteThread).start();

			return true;
		}
	};

	private String deleteDirs = "";
	/**
	 * Holds a dim wake lock, capped at ten minutes, while each listed directory is removed
	 * recursively. deleteDir's result is ignored, so a failure in one directory does not stop the
	 * others and DELETE_READY is posted regardless of outcome.
	 */
	private final Runnable deleteThread = () ->
	{
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = null;
		if (pm != null)
		{
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "WrnPro:MyWakeLock");
			if (wakeLock != null)
				wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
		}
		String[] dirs = deleteDirs.split("#");
		for (String dir : dirs)
			deleteDir(dir);
		if (wakeLock != null)
			wakeLock.release();

		this.handler.sendEmptyMessage(DELETE_READY);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The colour is applied before super.onCreate sets up the activity.
		F.setScreenColor(this);
		super.onCreate(savedInstanceState);
		ctx = this;
		settings = new Settings(this);
		// Zet ListView als het donker is.
		if (settings.darkThemeSelected())
		{
			getListView().setCacheColorHint(Color.TRANSPARENT);
			getListView().setBackgroundColor(getResources().getColor(R.color.grijs_5));
		}

		// Geef aan dat testversie wordt gereden
		if (!settings.getUseProd(ctx))
			setTitle(getTitle() + " " + getString(R.string.TESTVERSION));

		// Haal xml op afhankelijk van intent.action
		Intent i = getIntent();
		// The action decides which XML is loaded; with no action nothing is added and no listeners
		// are wired.
		action = i.getAction();
		if (action != null)
		{
			int res = 0;
			switch (action)
			{
				case "nl.selriro.wrnpro.ACCOUNT":
					res = R.xml.instellingen_account;
					// Onthoud gegevens voor het geval er iets misgaat
					bedrijfsnaam_org = settings.getCompanyName();
					gebruikersnaam_org = settings.getUserName();
					wachtwoord_org = settings.getPassword();
					gebruikProdData_org = settings.getUseProd(ctx);
					break;
				case "nl.selriro.wrnpro.LOCATION":
					res = R.xml.instellingen_locatie;
					break;
				case "nl.selriro.wrnpro.SOORTEN":
					res = R.xml.instellingen_soorten;
					break;
				case "nl.selriro.wrnpro.GEBRUIK":
					res = R.xml.instellingen_gebruik;
			}
			addPreferencesFromResource(res);
			// setScreen must follow the XML load because findPreference only finds preferences on
			// the loaded screen.
			setScreen();
		}
	}

	/**
	 * Each lookup may return null because the four XML screens hold different preferences, so
	 * listeners are attached only for keys present. The handler also reruns this on ONLINE_OK.
	 */
	private void setScreen()
	{
		Preference pref = findPreference(getString(R.string.EXPORT_TRACK));
		if (pref != null)
			pref.setOnPreferenceClickListener(onTrackPreferenceClick);
		pref = findPreference(getString(R.string.vaste_lat_key));
		if (pref != null)
			pref.setOnPreferenceClickListener(onFixedLocationPreferenceClick);
		pref = findPreference(getString(R.string.MAP_LOCATIONS));
		if (pref != null)
			pref.setOnPreferenceClickListener(onMapLocationsPreferenceClick);
		pref = findPreference(getString(R.string.CHECK_PASSWORD));
		if (pref != null)
			pref.setOnPreferenceClickListener(onPasswordCheckPreferenceClick);
		pref = findPreference(getString(R.string.brightness_key));
		if (pref != null)
			pref.setOnPreferenceChangeListener(brightnessChangeListener);
		pref = findPreference(getString(R.string.SDCARD));
		if (pref != null)
			pref.setOnPreferenceClickListener(onSdCardPreferenceClick);
		pref = findPreference(getString(R.string.LOGGING));
		if (pref != null)
			pref.setOnPreferenceClickListener(onLoggingPreferenceClick);
		pref = findPreference(getString(R.string.CLEAR_CACHE_OSM));
		if (pref != null)
			pref.setOnPreferenceClickListener(onOsmClearCachePreferenceClick);
		pref = findPreference(getString(R.string.SPECIESLIST_SETTINGS));
		if (pref != null)
			pref.setOnPreferenceClickListener(specieslistSettingsPreferenceClick);
	}

	@Override
	protected void onResume()
	{
		// Zet in de summary van elke preference de default- of de ingevulde waarde. Alleen als category nog niet eerder is geopend heeft deze pref nog geen waarde
		super.onResume();
		// Only direct children of the root screen are visited; preferences inside a nested
		// PreferenceScreen are summarised by that screen's own summary instead.
		PreferenceScreen ps = getPreferenceScreen();
		for (int i = 0; i < ps.getPreferenceCount(); i++)
		{
			// Nested screens for basic data, projects, OSM and Top25 show their update date, or
			// UNKNOWN when the stored date is empty; the SDCARD screen shows the storage path, and
			// any other screen keeps its existing summary.
			Preference p = ps.getPreference(i);
			if (p instanceof ListPreference)
			{
				ListPreference listPref = (ListPreference) p;
				CharSequence entry = listPref.getEntry();
				if (entry != null)
					p.setSummary(entry);
			} else if (p instanceof EditTextPreference)
			{
				EditTextPreference editTextPref = (EditTextPreference) p;
				// Bit test on the input type: a plain text field has no password variation bits,
				// so the AND is 0 and its text is shown; a password field's AND equals
				// TYPE_TEXT_VARIATION_PASSWORD, so it is masked.
				if ((editTextPref.getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD)
					p.setSummary(getSummary(editTextPref));
				else
					p.setSummary("******");
			} else if (p instanceof PreferenceScreen)
				p.setSummary(p.getKey().equals(getString(R.string.BASIC_DATA)) ? getString(R.string.UPDATE_DATE) + ": " + (settings.getUpdateDateBasic().length() > 0 ? settings.getUpdateDateBasic() : getString(R.string.UNKNOWN)) :
						(p.getKey().equals(getString(R.string.PROJECTS)) ? getString(R.string.UPDATE_DATE) + ": " + (settings.getUpdateDateProjects().length() > 0 ? settings.getUpdateDateProjects() : getString(R.string.UNKNOWN)) :
								(p.getKey().equals(getString(R.string.DOWNLOAD_OSM)) ? getString(R.string.UPDATE_DATE) + ": " + (settings.getUdateDateOsm().length() > 0 ? settings.getUdateDateOsm() : getString(R.string.UNKNOWN)) :
										(p.getKey().equals(getString(R.string.DOWNLOAD_TOP25)) ? getString(R.string.UPDATE_DATE) + ": " + (settings.getUdateDateTop25().length() > 0 ? settings.getUdateDateTop25() : getString(R.string.UNKNOWN)) :
												(p.getKey().equals(getString(R.string.SDCARD)) ? settings.getSDCard() : getSummary((PreferenceScreen) p).toString())))));
		}
		// Haal van de vaste-locatie-preference de coördinaten die in de prefs-file zijn opgeslagen
		Preference p = findPreference(getString(R.string.vaste_lat_key));
		// The fixed location lives in settings rather than in a stored preference value, so its
		// summary is formatted from there.
		if (p != null)
			p.setSummary(settings.getVasteLocatie().toString(ctx, true, false, false));

		// Registered here and unregistered in onPause, so summaries update only while the screen
		// is in front.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// A fresh Settings is read rather than the field. The domain check starts only when a
		// company name other than the UNKNOWN placeholder is stored, and it runs on every resume,
		// including the direct onResume calls after a move.
		Settings settings = new Settings(ctx);
		if (!settings.getCompanyName().equals(getString(R.string.UNKNOWN)))
			new Thread(domainCheckThread).start();
	}

	/**
	 * Left empty, so any confirmation reported through DialogReturner has no effect here.
	 */
	@Override
	public void onConfirmDialog(int option, int confirm)
	{
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key)
	{
		// findPreference returns null for keys not on this screen, and neither instanceof branch
		// matches null, so such changes only reach the key checks below.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		} else if (pref instanceof EditTextPreference)
		{
			EditTextPreference editTextPref = (EditTextPreference) pref;
			if ((editTextPref.getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD)
				pref.setSummary(getSummary(editTextPref));
			else
				pref.setSummary("******");
		}
		// Als het thema is veranderd, genereer dan een melding die vertelt dat de verandering pas zichtbaar is na een herstart van de app
		if (key.equals(getString(R.string.theme_key)))
			ToastCompat.makeText(ctx, R.string.EFFECT_RESTART, Toast.LENGTH_LONG).show();
		// The flag lives in the activity instance, so the brightness notice comes back after the
		// activity is recreated.
		if (key.equals(getString(R.string.brightness_key)))
		{
			if (!warningBrightnessShown)
			{
				warningBrightnessShown = true;
				ToastCompat.makeText(ctx, R.string.EFFECT_RESTART, Toast.LENGTH_LONG).show();
			}
		}
		// A changed company name starts the same domain check that onResume does.
		if (key.equals(getString(R.string.login_company_key)))
		{
			Settings settings = new Settings(ctx);
			if (!settings.getCompanyName().equals(getString(R.string.UNKNOWN)))
				new Thread(domainCheckThread).start();
		}
	}

	/**
	 * Returns the summary already set on a nested screen; onResume uses it as the fallback.
	 */
	private CharSequence getSummary(PreferenceScreen p)
	{
		return p.getSummary();
	}

	/**
	 * For text fields the stored text itself is the summary, which is null while no value has been
	 * stored.
	 */
	private CharSequence getSummary(EditTextPreference p)
	{
		return p.getText();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	// Het wachtwoord wordt aangeboden aan de controlewebpagina
	private final Runnable checkPasswordThread = new Runnable()
	{
		// F.checkPassword receives the handler for its result; once it returns, STOP_THREAD is
		// sent from the UI thread to dismiss the progress dialog.
		public void run()
		{
			// Controleer het wachtwoord tegen de online-versie
			F.checkPassword(ctx, handler);
			runOnUiThread(() ->
			{
				handler.sendEmptyMessage(STOP_THREAD);
			});
		}
	};

	private void doCheckPassword()
	{
		// The dialog is created before the thread starts, so STOP_THREAD, SET_TITLE and
		// SET_MESSAGE find it set.
		pdWaitForPasswordCheck = ProgressDialog.show(this, getString(R.string.CHECKING), "", true, false);

		// check in een nieuwe thread verzenden van gegevens via url
		new Thread(checkPasswordThread).start();
	}

	/**
	 * Created on the UI thread with the no-argument constructor, so every case runs on the main
	 * looper and may touch dialogs and toasts.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case SET_TITLE:
					pdWaitForPasswordCheck.setTitle("");
					break;
				case SET_MESSAGE:
					pdWaitForPasswordCheck.setMessage("");
					break;
				case STOP_THREAD:
					F.dismissProgressDialog(pdWaitForPasswordCheck);
					break;
				// onResume is called directly to refresh the SDCARD summary with the new path;
				// this also re-registers the listener and may start another domain check.
				case MOVE_READY:
					F.dismissProgressDialog(pdMoveSdCard);
					onResume();
					break;
				case MOVE_FAILED:
					F.dismissProgressDialog(pdMoveSdCard);
					ToastCompat.makeText(ctx, R.string.COPY_FAILED,
							Toast.LENGTH_LONG).show();
					onResume();
					break;
				case ONLINE_OK:
					setScreen();
					break;
				// Without a connection the settings screen closes itself.
				case ONLINE_NOK:
					ToastCompat.makeText(ctx, R.string.NO_INTERNET, Toast.LENGTH_SHORT)
							.show();
					finish();
					break;
				// Any reply not starting with OK is shown in a dialog together with the reply
				// text, whatever the mode.
				case F.PASSWORD_RESULT: // resultaat van de wachtwoordcontrole
					String s = msg.obj.toString();
					if (s.startsWith("OK"))
					{
						// Alleen bij een expliciete wachtwoordcontrole melden en afsluiten
						if (modus == MODUS_CHECK_PASSWORD)
						{
							ToastCompat.makeText(ctx, R.string.PASSWORD_OK,
									Toast.LENGTH_SHORT).show();
							checkBeforeFinish();
						}
					} else
						F.notifyDialog((DialogReturner) ctx, TOON_RESULTAAT,
								R.drawable.alert, R.string.CHECK_PASSWORD, getString(R.string.PASSWORD_NOK) + ": " + s);
					break;
				case DELETE_READY:
					F.dismissProgressDialog(pd);
					ToastCompat.makeText(ctx, R.string.DELETED, Toast.LENGTH_SHORT).show();
					break;
				case DOMAIN_RESULT:
					if (!domainOk)
						ToastCompat.makeText(ctx, R.string.DOMAIN_NOK, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	};

	// Verplaats bestanden naar external storage
	private final Runnable dirMoveThread = new Runnable()
	{

		@Override
		public void run()
		{
			// Uses the same ten-minute dim wake lock as the cache clear. The boolean returned by
			// settings.setSDCard selects MOVE_READY or MOVE_FAILED, and the lock is released
			// before either message is posted.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = null;
			if (pm != null)
			{
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "WrnPro:MyWakeLock");
				if (wakeLock != null)
					wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
			}
			boolean result = settings.setSDCard(chosenDir, true);
			if (wakeLock != null)
				wakeLock.release();
			if (result)
				handler.sendEmptyMessage(MOVE_READY);
			else
				handler.sendEmptyMessage(MOVE_FAILED);
		}
	};

	@Override
	public void onBackPressed()
	{
		// Back goes through the account check instead of finishing directly.
		checkBeforeFinish();
	}

	/**
	 * Finishes at once when company, user and production flag are unchanged, or when neither
	 * company nor user was known before. Example: original company and user both empty, user types
	 * new ones, so it finishes without asking. With a known original company changed to another, a
	 * confirmation appears. Yes deletes project data and sets accountChanged, with a second
	 * question first if modified projects exist; No restores company, user and password but leaves
	 * the production flag as changed.
	 */
	private void checkBeforeFinish()
	{
		// Controleer of de bedrijfsnaam, de gebruikersnaam en/of het gebruik van productiedata niet zijn veranderd.
		// Als een ander account is gekozen, dan moet een deel van de database worden gewist.
		if (action.equals("nl.selriro.wrnpro.ACCOUNT"))
		{
			// Ongewijzigd, of er was nog geen bedrijfsnaam en gebruiker ingevuld
			if ((settings.getCompanyName().equals(bedrijfsnaam_org) && settings.getUserName().equals(gebruikersnaam_org) && settings.getUseProd(ctx) == gebruikProdData_org) ||
					((bedrijfsnaam_org.length() <= 0 || bedrijfsnaam_org.equals(getString(R.string.UNKNOWN))) &&
					(gebruikersnaam_org.length() <= 0 || gebruikersnaam_org.equals(getString(R.string.UNKNOWN)))))
				finish();
			else
			{
				new AlertDialog.Builder(ctx).setIcon(R.drawable.alert).setTitle(R.string.QUESTION)
						.setMessage(R.string.ZEKER_PROD_SWITCH1)
						.setPositiveButton(R.string.YES, (dialog, which) ->
						{
							// The database is opened only to ask whether modified projects exist
							// and is closed before any dialog or deletion.
							ProjectsDB projectsDB = new ProjectsDB(ctx).open();
							boolean modifiedProjects = projectsDB.modifiedProjectsPresent();
							projectsDB.close();
							if (modifiedProjects)
								new AlertDialog.Builder(ctx).setIcon(R.drawable.alert)
										.setTitle(R.string.QUESTION)
										.setMessage(R.string.ZEKER_PROD_SWITCH2)
										.setPositiveButton(R.string.YES, (dialog12, which12) ->
										{
											ProjectsDB.delete(ctx);
											settings.setAccountChanged(true);
											finish();
										})
										.setNegativeButton(R.string.NO, (dialog1, which1) ->
										{
											settings.setCompanyName(bedrijfsnaam_org);
											settings.setUserName(gebruikersnaam_org);
											settings.setPassword(wachtwoord_org);
											finish();
										}).show();
							else
							{
								ProjectsDB.delete(ctx);
								settings.setAccountChanged(true);
								finish();
							}
						}).setNegativeButton(R.string.NO, (dialog, which) ->
                    {
                        settings.setCompanyName(bedrijfsnaam_org);
                        settings.setUserName(gebruikersnaam_org);
                        settings.setPassword(wachtwoord_org);
                        finish();
                    }).show();
			}
		} else
			finish();
	}

	private final Runnable domainCheckThread = new Runnable()
	{
		public void run()
		{
			// Only status 3 triggers the download; any other status posts nothing, so no domain
			// toast appears.
			int netStatus = F.getNetworkStatus(ctx);
			if (netStatus == 3)
			{
				// Controleer of het domein bestaat
				String result;
				result = F.download(ctx, Constants.getUrlPasswordCheck(ctx));
				// The flag is the comparison of the response with "NOK"; the handler shows
				// DOMAIN_NOK when it is false.
				domainOk = result.equals("NOK");
				handler.sendEmptyMessage(DOMAIN_RESULT);
			}
		}
	};

	/**
	 * Deletes depth-first: files and subdirectories first, then the directory itself, and stops
	 * with false at the first failed delete. For a missing path listFiles returns null, so only
	 * dir.delete is tried, and that returns false.
	 */
	private boolean deleteDir(String name)
	{
		File dir = new File(name);
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					if (!deleteDir(f.getAbsolutePath()))
						return false;
				} else
				{
					if (!f.delete())
						return false;
				}
			}
		}
		return dir.delete(); // De dir is nu leeg, en wordt nu gewist
	}
}
