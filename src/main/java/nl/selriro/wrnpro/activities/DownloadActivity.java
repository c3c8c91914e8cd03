/*
 * Screen for refreshing basic data, projects and two map sets, showing when each was last updated.
 * Basic data and project downloads run checkPassword on a worker thread, which reports back
 * through handler messages. DO_DOWNLOAD then starts Download on the UI thread, and Download
 * answers with DOWNLOAD_READY carrying an error list. Map downloads go straight to MapDownload and
 * end with the map-ready or map-failed messages. The downloading flag, set by onClick, blocks a
 * second download and the back key until one of those outcomes, or a failed check, clears it. When
 * launched with a "modus" extra, the activity starts the matching download itself and closes when
 * it is done.
 */
package nl.selriro.wrnpro.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.DialogReturner;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.Download;
import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.locatie.MapDownload;

public class DownloadActivity extends BasicActivity implements DialogReturner {
    /**
     * Cleared on every outcome path, including each failure inside checkPassword; it guards
     * against parallel downloads and against leaving mid-download.
     */
    private boolean         downloading       = false;
    /**
     * True when started with extras. It skips the online check and makes DOWNLOAD_READY close the
     * screen.
     */
    private boolean         autoStart         = false;
    /**
     * Values for Message.what handled by handler; each must be distinct from the others.
     */
    private static final int DO_DOWNLOAD       = 95;
    private static final int SET_MESSAGE       = 96;
    private static final int DOWNLOAD_READY    = 200;
    private static final int ONLINE_NOK        = 998;
    private static final int INVALID_INLOG     = 107;

    private static final int MODIFIED_PROJECTS = 108;
    private TextView tvBasicDataDate;
    private TextView tvProjectsDate;
    private TextView tvOsmDate;
    private TextView tvTop25Date;
    private TextView tvProgress;
    /**
     * Go in Message.arg1 of a SET_MESSAGE to pick the text colour, so they may overlap with the
     * what codes.
     */
    private static final int TEXT_NORMAL       = 1;
    private static final int TEXT_ERROR        = 2;
    private static final int MODUS_CHECK_PASSWORD = 1;
    private static final int MODUS_DOWNLOAD    = 2;
    /**
     * Read by the DO_DOWNLOAD case to choose between closing after a password check and starting a
     * download; downloadThread sets it to MODUS_DOWNLOAD before checking.
     */
    private int              modus;
    /**
     * Today's date, formatted with Constants.tdf3 once in onCreate; reused as the update stamp for
     * auto-started and map downloads.
     */
    private String vandaag;

	/**
	 * Request codes handled by onActivityResult.
	 */
	private static final int DOWNLOAD_BASIC = 103;
	private static final int DOWNLOAD_PROJECTS = 104;
	/**
	 * Holds a view id, R.id.llBasicData or R.id.llProjects, not one of the DOWNLOAD_ request
	 * codes; the handler and showAnyErrors compare it with those ids.
	 */
	private int   chosenDownload;

	/**
	 * Completion codes for map downloads, handled by handler.
	 */
	private static final int DOWNLOAD_OSM_READY = 205;
	private static final int DOWNLOAD_TOP25_READY = 206;
	private static final int DOWNLOAD_MAP_FAILED = 207;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download);
        vandaag = Constants.tdf3.format(F.today());
        findViewById(R.id.llProgress).setVisibility(View.GONE);

        if (bundle != null) {
        	autoStart = true;
        	// This local modus shadows the field and holds a string resource id naming the data
        	// set to fetch. When it is absent it is 0, which matches neither case and leaves the
        	// screen idle.
        	int modus = bundle.getInt("modus", 0);
        	if (modus == R.string.BASIC_DATA) {
        		findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
        		setMessage(getString(R.string.PLEASE_WAIT), TEXT_NORMAL);
        		chosenDownload = R.id.llBasicData;
        		// The thread posts its progress through handler, whose messages are handled only
        		// after onCreate returns, so tvProgress is assigned below before any SET_MESSAGE
        		// is applied.
        		Thread downloadThread = new Thread(this.downloadThread);
        		downloadThread.start();
        		// The date is stored when the download starts, not when it succeeds.
        		settings.setUpdateDateBasic(vandaag);
        	}
        	if (modus == R.string.PROJECTS) {
        		findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
        		setMessage(getString(R.string.PLEASE_WAIT), TEXT_NORMAL);
        		chosenDownload = R.id.llProjects;
        		Thread downloadThread = new Thread(this.downloadThread);
        		downloadThread.start();
        		settings.setUpdateDateProjects(vandaag);
        	}
        }
        tvBasicDataDate = findViewById(R.id.tvBasicDataDate);
        tvProjectsDate = findViewById(R.id.tvProjectsDate);
        tvOsmDate = findViewById(R.id.tvOsmDate);
        tvTop25Date = findViewById(R.id.tvTop25Date);
        tvProgress = findViewById(R.id.tvProgress);
                
        // An empty stored date shows the UNKNOWN text instead.
        tvBasicDataDate.setText(settings.getUpdateDateBasic().length()>0?settings.getUpdateDateBasic():getString(R.string.UNKNOWN));
        tvProjectsDate.setText(settings.getUpdateDateProjects().length()>0?settings.getUpdateDateProjects():getString(R.string.UNKNOWN));
        tvOsmDate.setText(settings.getUdateDateOsm().length()>0?settings.getUdateDateOsm():getString(R.string.UNKNOWN));
        tvTop25Date.setText(settings.getUdateDateTop25().length()>0?settings.getUdateDateTop25():getString(R.string.UNKNOWN));
        tvProgress.setText("");
        
        // start de checks in een thread;
        if (!autoStart) {
        	// Auto-started screens skip this check; checkPassword performs its own network test
        	// anyway.
        	Thread checkOnlineThread = new Thread(this.checkOnlineThread);
        	checkOnlineThread.start();
        }
    }
    /**
     * Lets worker threads update tvProgress: the text travels in obj and the colour type in arg1,
     * and the handler applies both on the UI thread.
     */
    private void setMessage(String text, int type) {
        Message msg = new Message();
        msg.what = SET_MESSAGE;
        msg.obj = text;
        msg.arg1 = type;
        handler.sendMessage(msg);
    }

    private final Runnable checkOnlineThread = new Runnable() {
        @Override
        public void run() {
            // Any status other than 3 posts ONLINE_NOK, which shows a toast and closes the screen.
            if (F.getNetworkStatus(ctx) != 3) {
                handler.sendEmptyMessage(ONLINE_NOK);
            }
        }
    };

    private final Runnable downloadThread = new Runnable() {

        @Override
        public void run() {
            // Must be set before checkPassword, so that a successful check makes DO_DOWNLOAD start
            // the download named in chosenDownload.
            modus = MODUS_DOWNLOAD;
            checkPassword();
        }

    };

    public void onClick(View v) {
        // The progress panel and wait text are shown even when a download is already running; the
        // toast below then explains why nothing new starts.
        findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
        setMessage(getString(R.string.PLEASE_WAIT), TEXT_NORMAL);
    	if (downloading) {
    		ToastCompat.makeText(ctx,  R.string.DOWNLOAD_ALREADY_IN_PROGRESS, Toast.LENGTH_SHORT).show();
    	} else {
    		// Set before the branches so that a second tap is refused; each branch's outcome
    		// (handler message, dialog answer or failed check) clears it again.
    		downloading = true;
    		
    		if (v.getId() == R.id.llBasicData) {
    			chosenDownload = R.id.llBasicData;
    			Thread downloadThread = new Thread(this.downloadThread);
    			downloadThread.start();
    		} 
            if (v.getId() == R.id.llProjects) {
            	// Asks the database whether local projects were modified. If so, the user must
            	// confirm in the MODIFIED_PROJECTS dialog, answered in onConfirmDialog, before the
            	// projects download starts.
            	ProjectsDB db = new ProjectsDB(ctx).open();
            	boolean modifiedProjectsPresent = db.modifiedProjectsPresent();
            	db.close();
            	if (modifiedProjectsPresent) {
            		F.confirmDialog(this, MODIFIED_PROJECTS, R.drawable.question, R.string.QUESTION
            				, getString(R.string.MODIFIED_PROJECTS_WARNING));
            	} else {
        			chosenDownload = R.id.llProjects;
        			Thread downloadThread = new Thread(this.downloadThread);
        			downloadThread.start();
            	}
            }             
            if (v.getId() == R.id.llOSM) {
            	// MapDownload gets modus 1 here and 2 for Top25. The handler's map cases clear
            	// downloading once DOWNLOAD_OSM_READY, DOWNLOAD_TOP25_READY or DOWNLOAD_MAP_FAILED
            	// arrives.
            	final int modus = 1;
            	new MapDownload().download(ctx, handler, modus);
            } 
            if (v.getId() == R.id.llTop25) {
            	final int modus = 2;
            	new MapDownload().download(ctx, handler, modus);
            }  
    	}
    }
    
    /**
     * Created on the UI thread during construction, so every message, including those sent from
     * worker threads, is handled on the UI thread, where views and toasts may be touched.
     */
    @SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DO_DOWNLOAD:
                    // MODUS_CHECK_PASSWORD closes the screen after a confirming toast.
                    // MODUS_DOWNLOAD hands this same handler to Download, whose result the
                    // DOWNLOAD_READY case reads as an ArrayList<String> in msg.obj.
                    switch (modus) {
                        case MODUS_CHECK_PASSWORD:
                    	  ToastCompat.makeText(ctx, R.string.PASSWORD_OK, Toast.LENGTH_SHORT).show();
                      	  finish();
                    	  break;
                        case MODUS_DOWNLOAD:
                        	if (chosenDownload == R.id.llBasicData) {
                                Download dl = new Download();
                                dl.download(ctx, handler, R.string.BASIC_DATA, true);
                        	}
                        	if (chosenDownload == R.id.llProjects) {
                        		Download dl = new Download();
                        		dl.download(ctx, handler, R.string.PROJECTS, true);
                        	}
                        default:
                            break;
                    }
                    break;
                case SET_MESSAGE:
                    tvProgress.setText((String) msg.obj);
                      // arg1 values other than TEXT_NORMAL and TEXT_ERROR keep the previous
                      // colour.
                      switch (msg.arg1) {
                          case TEXT_NORMAL:
                              tvProgress.setTextColor(Color.BLACK);
                              break;
                          case TEXT_ERROR:
                              tvProgress.setTextColor(Color.RED);
                              break;
                      }
                    break;
                case DOWNLOAD_READY:
            		// A non-list obj throws ClassCastException, and a null obj throws
            		// NullPointerException in showAnyErrors. Either is only logged and the steps
            		// below still run, so the panel hides and the flag clears.
            		try {
            			@SuppressWarnings("unchecked")
						ArrayList<String> errors = (ArrayList<String>) msg.obj;
            			showAnyErrors(errors);
            		} catch (Exception e) {
            			F.debugLog(ctx, "DOWNLOAD READY: " + e.toString(), true);
            		}
                	findViewById(R.id.llProgress).setVisibility(View.GONE);
                	ToastCompat.makeText(ctx, R.string.DOWNLOAD_READY, Toast.LENGTH_SHORT).show();
                	downloading = false;
                	// Auto-started screens close themselves once the download is done.
                	if (autoStart) {
                		finish();
                	}
                	break;
                case ONLINE_NOK:
                    ToastCompat.makeText(ctx, R.string.NO_INTERNET, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case INVALID_INLOG:
                    ToastCompat.makeText(ctx, R.string.PASSWORD_NOK, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case DOWNLOAD_OSM_READY:
                	// Map downloads stamp their date only on success, unlike auto-started basic
                	// and project downloads, which stamp it at start.
                	settings.setUpdateDateOsm(vandaag);
                	tvOsmDate.setText(vandaag);
                	findViewById(R.id.llProgress).setVisibility(View.GONE);
                	ToastCompat.makeText(ctx, R.string.DOWNLOAD_READY, Toast.LENGTH_SHORT).show();
                    downloading = false;
                	break;
                case DOWNLOAD_TOP25_READY:
                	settings.setUpdateDateTop25(vandaag);
                	tvTop25Date.setText(vandaag);
                	findViewById(R.id.llProgress).setVisibility(View.GONE);
                	ToastCompat.makeText(ctx, R.string.DOWNLOAD_READY, Toast.LENGTH_SHORT).show();
                    downloading = false;
                	break;
                case DOWNLOAD_MAP_FAILED:
                	ToastCompat.makeText(ctx, R.string.DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
                    downloading = false;
                	break;
            }
        }
    };

    /**
     * Runs on a worker thread and talks to the UI only through setMessage and handler. The network
     * status must be 3, and the password-check URL must give a non-empty reply that is exactly
     * "NOK". F.checkPassword must then return text starting with "OK"; only then is DO_DOWNLOAD
     * posted. Each failure clears downloading and shows an error, or posts INVALID_INLOG, which
     * closes the screen.
     */
    private void checkPassword() {
        try {
            int networkStatus = F.getNetworkStatus(ctx);
            if (networkStatus != 3) {
                downloading = false;              
                setMessage(getString(R.string.NO_INTERNET), TEXT_ERROR);
            } else {
                String url = Constants.getUrlPasswordCheck(ctx);
                String res = F.download(ctx, url);
                // An empty reply is treated as no connection.
                if (res.equals("")) {
                    downloading = false;              
                    setMessage(getString(R.string.NO_INTERNET), TEXT_ERROR);
                } else if (!res.equals("NOK")) {
                	downloading = false;              
                	setMessage(getString(R.string.DOMAIN_NOK), TEXT_ERROR);
                } else {
                    res = F.checkPassword(ctx, null);
                    if (res.startsWith("OK")) {
                        Message msg = new Message();
                        msg.what = DO_DOWNLOAD;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(INVALID_INLOG);
                        downloading = false;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            downloading = false;              
            F.debugLog(ctx, "checkPassword", e.getLocalizedMessage());
            setMessage(getString(R.string.DOMAIN_NOK), TEXT_ERROR);
        } catch (Exception e) {
            downloading = false;              
            F.debugLog(ctx, "checkPassword", e.getLocalizedMessage());
            String txt = e.toString();
            if (txt.length()>40) {
            	txt = txt.substring(0,40)+"...";
            }
            setMessage(txt, TEXT_ERROR);
        }
    }

    /**
     * An empty list means success: today's date is saved for the chosen data set and shown.
     * Otherwise the messages are listed in MultiResultActivity and no date is stored.
     */
    private void showAnyErrors(ArrayList<String> errors) {
    	F.debugLog(ctx, "fouten", Integer.toString(errors.size()));
        if (errors.size()==0) {
        	if (chosenDownload == R.id.llBasicData) {
        		settings.setUpdateDateBasic(Constants.tdf3.format(F.today()));
        		tvBasicDataDate.setText(settings.getUpdateDateBasic());
        	} 
        	if (chosenDownload == R.id.llProjects) {
        		settings.setUpdateDateProjects(Constants.tdf3.format(F.today()));
        		tvProjectsDate.setText(settings.getUpdateDateProjects());
        	}
        } else {
        	Intent i = new Intent(getBaseContext(), MultiResultActivity.class);
        	i.putExtra("title", getString(R.string.ERROR_SEE_MESSAGE_BELOW));
        	i.putExtra("results", errors);
        	startActivity(i);
        }
    }
    
	/**
	 * Handles the answer to the modified-projects warning. The positive button starts the projects
	 * download; any other answer hides the progress panel and clears downloading so another tap
	 * works.
	 */
	@Override
	public void onConfirmDialog(int requestCode, int resultCode) {
		if (requestCode==MODIFIED_PROJECTS) {
			if (resultCode == DialogInterface.BUTTON_POSITIVE) {
    			chosenDownload = R.id.llProjects;
    			Thread downloadThread = new Thread(this.downloadThread);
    			downloadThread.start();
			} else {
                findViewById(R.id.llProgress).setVisibility(View.GONE);
				downloading       = false;              
			}
		}
	}

	/**
	 * Stamps today's date for DOWNLOAD_BASIC or DOWNLOAD_PROJECTS whatever resultCode is; other
	 * request codes are ignored.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String today = Constants.tdf3.format(F.today());
		switch (requestCode) {
		case DOWNLOAD_BASIC:
			settings.setUpdateDateBasic(today);
			tvBasicDataDate.setText(today);
			break;
		case DOWNLOAD_PROJECTS:
			settings.setUpdateDateProjects(today);
			tvProjectsDate.setText(today);
			break;
		}
    }
	
	/**
	 * Leaving is refused while downloading is set.
	 */
	@Override
	public void onBackPressed() {
		if (downloading) {
			ToastCompat.makeText(ctx, R.string.DOWNLOAD_IN_PROGRESS, Toast.LENGTH_SHORT).show();
		} else {
			finish();
		}
	}

}
