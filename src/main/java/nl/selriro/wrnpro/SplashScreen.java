package nl.selriro.wrnpro;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import nl.selriro.wrnpro.activities.BasicActivity;
import nl.selriro.wrnpro.activities.DownloadActivity;
import nl.selriro.wrnpro.database.ActivityDB;
import nl.selriro.wrnpro.database.ActivitySpecieslistDB;
import nl.selriro.wrnpro.database.CacheDB;
import nl.selriro.wrnpro.database.ChoiceDB;
import nl.selriro.wrnpro.database.LifestageDB;
import nl.selriro.wrnpro.database.LifestageSpecieslistDB;
import nl.selriro.wrnpro.database.LocationDB;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.database.ScaleDB;
import nl.selriro.wrnpro.database.ScaleSpecieslistDB;
import nl.selriro.wrnpro.database.ScalecodeDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.database.SpeciesSpecieslistDB;
import nl.selriro.wrnpro.database.SpecieslistDB;
import nl.selriro.wrnpro.database.SpecieslistDefaultsDB;
import nl.selriro.wrnpro.database.SubjectDB;
import nl.selriro.wrnpro.database.UnitDB;
import nl.selriro.wrnpro.database.VariableDB;

public class SplashScreen extends BasicActivity {
	
	/**
	 * These request codes tell onActivityResult which started screen has returned.
	 */
	private static final int BASIC_DATA = 91;
	private static final int PROJECT_DATA = 92;
	private static final int LOGIN_DATA = 90;
	private static final int OVERVIEW = 93;

	TextView tvUser1;
    TextView tvAccount1;
    TextView tvUser2;
    TextView tvAccount2;
    TextView tvEnv;
    TextView tvVersion;
    TextView tvCopyright;

	// group alle gegevens voor timer
	private int aantalSecondenVerstreken = 0;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so the
	 * timer runnables run on the UI thread.
	 */
	protected Handler taskHandler = new Handler();

	/**
	 * Both flags must be true before the timer calls doAction; readyArchive is set from the
	 * archive thread.
	 */
	private boolean readyDb = false;
    private volatile boolean readyArchive = false;
	/**
	 * The presence flags start true and are only lowered by startApp's checks or set again by
	 * onActivityResult.
	 */
	private boolean logingegegevensAanwezig = true;
	private boolean stamgegegevensAanwezig = true;
	private boolean projectgegevensAanwezig = true;
	private boolean locatiegegevensAanwezig = true;
	/**
	 * Once login has been entered, doAction goes ahead even when project data is missing. Without
	 * this flag, an account that has login data but no projects would be sent back to the account
	 * screen each time.
	 */
	private boolean logingegegevensOpnieuwIngevoerd = false;

    /**
     * Moves files older than 100 days from four folders, including their subfolders, into the
     * archive, then deletes archive files older than a year. readyArchive is set last so the timer
     * cannot move on before all of this is done.
     */
    private final Runnable archiveThread = () -> {
        archiveDir(F.getDir(ctx, "backup"), 100);
        archiveDir(F.getDir(ctx, "kml"), 100);
        archiveDir(F.getDir(ctx, "log"), 100);
        archiveDir(F.getDir(ctx, "temp"), 100);
        deleteArchiveFiles();
        readyArchive = true;
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		if(settings.darkThemeSelected()) {
            RelativeLayout aboutLayout = findViewById(R.id.aboutLayout);
            aboutLayout.setBackgroundColor(getResources().getColor(R.color.grijs_5));
        }

		// Clears the account-changed flag so that a later OVERVIEW result reacts only to changes
		// made after this start.
		settings.setAccountChanged(false);

        // maak de mappen van de applicatie
        F.getDir(ctx, "archive");
        F.getDir(ctx, "backup");
        F.getDir(ctx, "kml");
        F.getDir(ctx, "log");
        F.getDir(ctx, "osm");
        F.getDir(ctx, "render");
        F.getDir(ctx, "temp");
        F.getDir(ctx, ".tilecache/OSM");
        F.getDir(ctx, ".tilecache/OSMinverted");
        F.getDir(ctx, "tlog");

        tvAccount1 = findViewById(R.id.tvAccount1);
		tvAccount2 = findViewById(R.id.tvAccount2);
        tvAccount2.setText(settings.getCompanyName());

        tvUser1 = findViewById(R.id.tvUser1);
		tvUser2 = findViewById(R.id.tvUser2);
        tvUser2.setText(settings.getUserName());

		tvEnv = findViewById(R.id.tvTestenvironment);
		// The test-environment label stays visible unless the production setting is on.
		if (settings.getUseProd(ctx))
			tvEnv.setVisibility(View.GONE);

		tvVersion = findViewById(R.id.tvVersion);
		showVersion();

		tvCopyright = findViewById(R.id.tvCopyright);
		Calendar now = Calendar.getInstance();
		tvCopyright.setText(getString(R.string.COPYRIGHT).replace("2014",Integer.toString(now.get(Calendar.YEAR))));

		// In about mode no archiving, no data checks and no timer run, so the screen stays open
		// until the user leaves it.
		if("nl.selriro.wrnpro.ABOUTINFO".equals(getIntent().getAction()))
			setTitle(R.string.ABOUT);
		else {
            // The archive thread runs in parallel with startApp, which runs on the UI thread.
            new Thread(archiveThread).start();
			startApp();
		}

	}
	
	// organisatie, gebruikersnaam en wachtwoord zijn ingevuld
	private boolean loginPresent() {
		return (!settings.getUserName().equals(getString(R.string.UNKNOWN))) && (settings.getPassword().length() != 0) && (!settings.getCompanyName().equals(getString(R.string.UNKNOWN)));
	}

	/**
	 * Runs fully on the UI thread, so the timer started inside it can only tick after it returns.
	 * It can run again from the OVERVIEW result, but flags lowered in an earlier run are not reset
	 * to true here.
	 */
	public void startApp(){
		// controle of er login gegevens aanwezig zijn
        logingegegevensAanwezig = loginPresent();

        F.debugLog(ctx,"SplashScreen login aanwezig:",Boolean.toString(logingegegevensAanwezig));

        // controle of de stamgegevens aanwezig zijn
		setTimer();
        // Each basic-data table is opened, counted and closed in turn. A single empty table is
        // enough to request the full basic-data download.
        SpeciesDB speciesDB = new SpeciesDB(ctx).open();
        if (speciesDB.count() == 0)
            stamgegegevensAanwezig = false;
        speciesDB.close();

        SpecieslistDB specieslistDB = new SpecieslistDB(ctx).open();
        if (specieslistDB.count() == 0)
			stamgegegevensAanwezig = false;
        specieslistDB.close();

        SpeciesSpecieslistDB speciesSpecieslistDB = new SpeciesSpecieslistDB(ctx).open();
        if (speciesSpecieslistDB.count() == 0)
            stamgegegevensAanwezig = false;
        speciesSpecieslistDB.close();

		// This table is only opened and closed; its contents do not affect any flag.
		new SpecieslistDefaultsDB(ctx).open().close();

		ActivitySpecieslistDB actSpeciesListDB = new ActivitySpecieslistDB(ctx).open();
		if (actSpeciesListDB.count() == 0)
			stamgegegevensAanwezig = false;
		actSpeciesListDB.close();

		LifestageSpecieslistDB lifestageSpeciesListDB = new LifestageSpecieslistDB(ctx).open();
		if (lifestageSpeciesListDB.count() == 0)
			stamgegegevensAanwezig = false;
		lifestageSpeciesListDB.close();

		ScaleSpecieslistDB scaleSpeciesListDB = new ScaleSpecieslistDB(ctx).open();
		if (scaleSpeciesListDB.count() == 0)
			stamgegegevensAanwezig = false;
		scaleSpeciesListDB.close();

        ActivityDB activityDB = new ActivityDB(ctx).open();
        if (activityDB.count() == 0)
            stamgegegevensAanwezig = false;
        activityDB.close();

        LifestageDB lifestageDB = new LifestageDB(ctx).open();
        if (lifestageDB.count() == 0)
            stamgegegevensAanwezig = false;
        lifestageDB.close();

        ProtocolDB protocolDB = new ProtocolDB(ctx).open();
        if (protocolDB.count() == 0)
            stamgegegevensAanwezig = false;
        protocolDB.close();

        ScaleDB scaleDB = new ScaleDB(ctx).open();
        if (scaleDB.count() == 0)
            stamgegegevensAanwezig = false;
        scaleDB.close();

        ScalecodeDB scalecodeDB = new ScalecodeDB(ctx).open();
        if (scalecodeDB.count() == 0)
            stamgegegevensAanwezig = false;
        scalecodeDB.close();

        SubjectDB subjectDB = new SubjectDB(ctx).open();
        if (subjectDB.count() == 0)
            stamgegegevensAanwezig = false;
        subjectDB.close();

        UnitDB unitDB = new UnitDB(ctx).open();
        if (unitDB.count() == 0)
            stamgegegevensAanwezig = false;
        unitDB.close();

        ChoiceDB choiceDB = new ChoiceDB(ctx).open();
        if (choiceDB.count() == 0)
            stamgegegevensAanwezig = false;
        choiceDB.close();

        VariableDB variableDB = new VariableDB(ctx).open();
        if (variableDB.count() == 0)
            stamgegegevensAanwezig = false;
        variableDB.close();

        // controle of de projectgegevens aanwezig zijn
        ProjectsDB projectsDB = new ProjectsDB(ctx).open();
        // Only downloaded projects count here, not every stored project row.
        if (projectsDB.countDownloaded() == 0) {
            projectgegevensAanwezig = false;
            F.debugLog(ctx,"geen Projectgegevens",false);
        }
        projectsDB.close();

        // controle of de locatiegegevens aanwezig zijn
        LocationDB locationDB = new LocationDB(ctx).open();
        if (locationDB.count() == 0) {
            locatiegegevensAanwezig = false;
            F.debugLog(ctx, "geen Locatiegegevens", false);
        }
        locationDB.close();

        // open de cache
        new CacheDB(ctx).open().close();

        // verplaats een eventueel .map bestand van de osmlocation naar de osm directory
        if (settings.getOsmLocation().length()>0) {
            // Example: a location ending in name.map is moved to the osm folder path plus
            // name.map. If that target already exists nothing is moved, and when the rename fails
            // the file is copied instead, leaving the source in place.
            File osmLocation = new File(settings.getOsmLocation());
            if (osmLocation.toString().endsWith(".map")) {
                File target = new File(F.getDir(ctx, "osm") + osmLocation.getName());
                if(!target.exists())
                    if (!osmLocation.renameTo(target))
                        F.fileCopy(osmLocation, target);
            }
            // The setting is cleared in every case, including paths that do not end in .map.
            settings.setOsmLocation("");
        }

        F.trySetMapLocations(ctx);


        // Set last so the timer gate opens only after every check above has finished.
        readyDb = true;
	}
	
	/**
	 * Shows the VERSION label, a newline and versionName, followed by the versionCode in
	 * parentheses on test builds. If the package lookup fails, the error is only logged and the
	 * label keeps its layout text.
	 */
	private void showVersion() {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            String vn = getString(R.string.VERSION) + ":\n" + pInfo.versionName;

			if(F.isTestAndroid(ctx))
				vn += " (" + pInfo.versionCode + ")";
			tvVersion.setText(vn);
		} catch (PackageManager.NameNotFoundException e) {
			F.debugLog(ctx,"SplashScreen",e);
		}
	}
	
	// timer routine
	protected void setTimer() {
		final Runnable taskRunnable = new Runnable() {
			public void run () {
				// log hoeveel seconden we al wachten
				F.debugLog(ctx,aantalSecondenVerstreken,false);
				
				aantalSecondenVerstreken++;

				if ((aantalSecondenVerstreken < 3) || !readyDb || !readyArchive)
					taskHandler.postDelayed(this, 1000);
				else
					doAction();
			}
		};
		taskHandler.postDelayed(taskRunnable, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		taskHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * The checks run in order: login first, then basic data, then project and location data; each
	 * missing step starts exactly one screen, and its result comes back through onActivityResult.
	 * Example: login present but no projects leads first to the account screen, and then, with the
	 * re-entered flag set, to the project download.
	 */
	private void doAction(){

		if ((logingegegevensAanwezig && projectgegevensAanwezig) || logingegegevensOpnieuwIngevoerd) {
			if (!stamgegegevensAanwezig) {
				// haal de algemene stamgegevens op
				F.debugLog(ctx,"doAction 2",true);
				Intent i = new Intent(ctx,DownloadActivity.class);
				// The mode extra carries the resource id R.string.BASIC_DATA, not the local
				// request code with the same name.
				i.putExtra("modus", R.string.BASIC_DATA);
				i.putExtra("hide_message", true);
				startActivityForResult(i, BASIC_DATA);
			} else {
				if (!projectgegevensAanwezig || !locatiegegevensAanwezig) {
					// haal de projectgegevens op
					F.debugLog(ctx,"doAction 3",true);
					Intent i = new Intent(ctx,DownloadActivity.class);
					i.putExtra("modus", R.string.PROJECTS);
					// The receiving activity must look up this exact key spelling to see the flag.
					i.putExtra("force_downloade", true);
					startActivityForResult(i, PROJECT_DATA);
				} else{
					// alles aanwezig, sluit het splashscherm
					F.debugLog(ctx,"doAction 4",true);
					finish();
				}
			}
		} else {
			// vraag om de login gegevens
			F.debugLog(ctx,"doAction 1",true);
		    // An implicit intent resolved by its action string, so some activity must declare that
		    // action or the start fails.
		    Intent i = new Intent("nl.selriro.wrnpro.ACCOUNT");
	        startActivityForResult(i,LOGIN_DATA);
		}
	}

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        switch(requestCode){
            case LOGIN_DATA:
                // zonder ingevulde login geen downloads: terug naar het startscherm
                logingegegevensOpnieuwIngevoerd = true;
                logingegegevensAanwezig = loginPresent();
                if (logingegegevensAanwezig) doAction(); else finish();
                break;
            case BASIC_DATA:
                stamgegegevensAanwezig = true;
                doAction();
                break;
            case PROJECT_DATA:
                projectgegevensAanwezig = true;
                locatiegegevensAanwezig = true;
                doAction();
                break;
            case OVERVIEW:
                // If the account changed, all checks run again. The timer is restarted, and
                // because readyDb is still true from the earlier run, doAction fires after about
                // one second.
                if(settings.isAccountChanged()) {
                    settings.setAccountChanged(false);
                    startApp();
                } else
                    finish();
                break;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
		// The about menu is offered only in about mode; returning false shows no menu otherwise.
		if("nl.selriro.wrnpro.ABOUTINFO".equals(getIntent().getAction())) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.about, menu);
			
			return true;
		} else
			return false;
	}
    
    /**
     * Returns true only for the two handled menu items, so any other item falls through as
     * unhandled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == R.id.whatsnew) {
    		Intent i = new Intent(this,WhatsNew.class);
    		startActivity(i);
    		return true;
    	}else 
    		if(item.getItemId() == R.id.about) {
	    		Intent i = new Intent(ctx,Contributes.class);
	    		startActivity(i);
	    		return true;
	    	} else
        		return false;
    }

    // verplaats alle ouder dan nrDays dagen geleden gewijzigde bestanden onder een directory naar de archive directory
    private void archiveDir(String directory, int nrDays) {
        File dir = new File(directory);
        File[] files = dir.listFiles();

        if(files!=null)
            for (File file: files) {
                if (file.isFile())
                    archiveFile(file.getAbsolutePath(), nrDays);
                else if (file.isDirectory())
                    archiveDir(file.getAbsolutePath(), nrDays);
            }
    }

    // indien nodig, verplaats 1 bestand naar de archive directory
    private void archiveFile(String origin, int nrDays) {
        Calendar now = Calendar.getInstance();
        Calendar modified = Calendar.getInstance();

        File file = new File(origin);
        modified.setTimeInMillis(new Date(file.lastModified()).getTime());
        long diff = now.getTimeInMillis() - modified.getTimeInMillis();
        long diffDays = diff / DateUtils.DAY_IN_MILLIS;

        if (diffDays > nrDays) {
            String name = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
            File fileDest = new File(F.getDir(ctx, "archive")+ name);
            file.renameTo(fileDest);
        }
    }

    // verwijder bestanden in de archive directory die meer dan een jaar oud zijn
    private void deleteArchiveFiles() {
        Calendar now = Calendar.getInstance();
        Calendar modified = Calendar.getInstance();
        long diffDays;

        File dir = new File(F.getDir(ctx, "archive"));
        File[] files = dir.listFiles();

        if(files!=null) {
            for (File file : files) {
                if (file.isFile()) {
                    modified.setTimeInMillis(new Date(file.lastModified()).getTime());
                    long diff = now.getTimeInMillis() - modified.getTimeInMillis();
                    diffDays = diff / DateUtils.DAY_IN_MILLIS;

                    if (diffDays > 365L)
                        file.delete();
                }
            }
        }
    }

    /**
     * Always returns true so the menu is shown, whatever the superclass returns.
     */
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        return true;
    }
}
