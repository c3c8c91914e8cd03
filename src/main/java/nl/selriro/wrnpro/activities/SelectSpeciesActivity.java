/*
 * Lets the user pick a species and returns its species_id and local name. onCreate opens a CacheDB
 * and calls reloadGroupCache, which starts a background thread that fills the cache for the
 * project and protocol while a progress dialog and a ten-second wake lock are held. The thread
 * reports back through handler, and its CACHE_RELOADED message draws the list. drawList builds a
 * cursor adapter from cdb.getSpecies using the name columns chosen in settings. Text typed in the
 * filter field goes through resetList to that adapter's filter. The options menu toggles which
 * names are shown, or clears and rebuilds the cache.
 */
package nl.selriro.wrnpro.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.database.CacheDB;
import nl.selriro.wrnpro.views.GPSActivity;

public class SelectSpeciesActivity extends GPSActivity {

	private boolean softKeyboardIsAan = false;

	/**
	 * Static, so every instance of this activity shares these values and a newer instance
	 * overwrites them.
	 */
	public static String projectId;
	public static int protocolId;
	private SimpleCursorAdapter mAdapter;
	public AutoCompleteTextView filterTextView;
	private android.os.PowerManager.WakeLock wakeLock;

	private ProgressDialog pd = null;

	public static boolean isPerformingSearch;

	/**
	 * The progress dialog shows this static text whenever SET_MESSAGE arrives; the message itself
	 * carries no text.
	 */
	public static String message = "";
	public static final int SET_MESSAGE = 95;
	private static final int CACHE_RELOADED = 96;
	private static final int CACHE_RELOAD_ERROR = 961;
    private static final int CACHE_RELOAD_NO_SPECIES = 962;

	private ListView mListView;

	private CacheDB cdb = null;

	/**
	 * Runs off the UI thread on its own CacheDB connection, separate from the cdb field. A count
	 * of zero sends CACHE_RELOAD_NO_SPECIES and anything else sends CACHE_RELOADED.
	 */
	private final Runnable addToCacheThread = new Runnable() {
		public void run() {
			CacheDB cdb = new CacheDB(ctx).open();
			int numberOfSpecies = cdb.addGroupToTable(projectId, protocolId, handler);
			cdb.close();
			if (numberOfSpecies != 0) {
				F.debugLog(ctx, "CACHE_RELOADED");
				handler.sendEmptyMessage(CACHE_RELOADED);
			} else {
                F.debugLog(ctx, "CACHE_RELOAD_NO_SPECIES");
                handler.sendEmptyMessage(CACHE_RELOAD_NO_SPECIES);
            }
		}

	};

	/**
	 * Created while the activity is constructed, so it handles messages on that thread's looper
	 * and may touch the dialog and views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SET_MESSAGE:
					pd.setMessage(message);
					break;
				case CACHE_RELOADED:
					closePd();
					drawList();
					break;
				case CACHE_RELOAD_ERROR:
					ToastCompat.makeText(ctx, R.string.NO_SPECIES_PLEASE_REPORT, ToastCompat.LENGTH_LONG).show();
					closePd();
					break;
                case CACHE_RELOAD_NO_SPECIES:
                    ToastCompat.makeText(ctx, R.string.NO_SPECIES_PLEASE_RESET, ToastCompat.LENGTH_LONG).show();
					closePd();
                    break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_species);

		cdb  = new CacheDB(ctx).open();

		projectId = bundle.getString("project_id");
		protocolId = bundle.getInt("protocol_id");
		if (protocolId == -999) projectId = ""; // Magic number: no project filter

		filterTextView = findViewById(R.id.tvFilter);
		if (settings.getMinNumCharSpeciesSelect() == 0) {
			filterTextView.setHint(getString(R.string.FILTER));
		} else {
			// Every "%" in the hint text is replaced by the minimum; with a setting of 3, each "%"
			// becomes "3".
			filterTextView.setHint(getString(R.string.TYPE_MIN_CHAR).replace("%", Integer.toString(settings.getMinNumCharSpeciesSelect())));
		}
		filterTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ((Activity) ctx).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
		// Only the Done action is reported as consumed; other editor actions return false and get
		// the default handling.
		filterTextView.setOnEditorActionListener((v, actionId, event) -> actionId == EditorInfo.IME_ACTION_DONE);
		filterTextView.addTextChangedListener(textWatcher);

		mListView = findViewById(R.id.specieslist);

		// ACTION listener to determine when soft keyboard is on/off
		final View activityRootView = findViewById(R.id.llMain);
		activityRootView.getViewTreeObserver()
				.addOnGlobalLayoutListener(() -> {
                    // A root view more than 100 pixels taller than the content counts as the
                    // keyboard being shown. For example, 1920 against 1100 gives 820, so the
                    // keyboard is taken as open.
                    int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                    softKeyboardIsAan = (heightDiff > 100);
                });

		// The list is normally drawn when the cache thread finishes. Typing before then still
		// reaches drawList through resetList, because no adapter exists yet.
		reloadGroupCache();


		checkAutoKeyboard();
	}

	private void reloadGroupCache() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			wakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK |
							PowerManager.ON_AFTER_RELEASE,
					"WrnPro:MyWakeLock");
			// The wake lock expires on its own after ten seconds; closePd releases it earlier if
			// the reload finishes first.
			wakeLock.acquire(10*1000L /*10 seconds*/);
		}

		(new Thread(addToCacheThread)).start();
		pd = ProgressDialog.show(ctx, ctx.getString(R.string.CACHING), "", true, false);
	}
	
	/**
	 * Draw the species list from the cache, filtered on the current filter text.
	 */
	private synchronized void drawList() {

		F.debugLog(ctx, "drawList");

		// cdb can be closed by then, since the menu paths and onDestroy work with connections too,
		// so it is reopened on demand.
		if (!cdb.isOpen()) cdb.open();
		Cursor soortenCursor = cdb.getSpecies(projectId, protocolId, filterTextView.getText().toString());

		String[] veldnamen;
		int layout;
		int[] textviews;
		if (settings.showSecundaireSoortnaam()) {
			veldnamen = new String[]{"name_local", "name_sci"};
			layout = R.layout.listitem_2;
			textviews = new int[]{R.id.speciesname_1, R.id.speciesname_2};
		} else {
			if (settings.getPrimaireSoortnaam().equals("local")) {
				veldnamen = new String[]{"name_local"};
			} else {
				veldnamen = new String[]{"name_sci"};
			}
			layout = R.layout.listitem_1;
			textviews = new int[]{R.id.speciesname};
		}
		if (mAdapter != null) mAdapter.changeCursor(null); // closes the previous list's cursor
		mAdapter = new SimpleCursorAdapter(this, layout, soortenCursor, veldnamen, textviews, 0);
		// The filter runs this query on the filter's worker thread, using the shared cdb
		// connection and the static projectId and protocolId.
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			String filterText = null;
			public Cursor runQuery(CharSequence constraint) {
				F.debugLog(ctx, "fqp");
				if (constraint == null)
					filterText = "";
				else
					filterText = constraint.toString();

				return cdb.getSpecies(projectId, protocolId, filterText);
			}
		}
		);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener((parent, v, position, id) -> {
            F.toggleKeyboard(ctx);
            selecteerSoort((ListView)parent, position);
        });

		// Because mAdapter is now set, this applies the current filter text to the new adapter
		// instead of drawing again.
		resetList();
	}

	private final TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			resetList();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * The flag blocks a nested call while doResetList runs. Since filter() is asynchronous, it
	 * covers only the synchronous part of the work.
	 */
	private void resetList() {
		if (!isPerformingSearch) {
			isPerformingSearch = true;
			doResetList();
			isPerformingSearch = false;
		}
	}

	/**
	 * The first call, when no adapter exists yet, draws the list. Later calls hand the text to the
	 * adapter's filter, which then replaces its cursor.
	 */
	private synchronized void doResetList() {
		F.debugLog(ctx, "doResetList");
		if (mAdapter == null) {
			drawList();
		} else {
			mAdapter.getFilter().filter(filterTextView.getText().toString());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (softKeyboardIsAan) {
			// Hide keyboard
			F.hideKeyboard(this);
			softKeyboardIsAan = false;
		}
	}

	/**
	 * Each step has its own try block, so a dialog that was never shown or a wake lock that is
	 * already released does not stop the other step.
	 */
	private void closePd() {
		try {
			pd.dismiss();
		} catch (Exception ignored) {}
        try {
            wakeLock.release();
        } catch (Exception ignored) {}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Detaching the adapter's cursor before cdb is closed lets the list let go of its rows
		// first.
		if (mAdapter != null) mAdapter.changeCursor(null);
		try {
			cdb.close();
		} catch (Exception ignored) {}

		if (softKeyboardIsAan) {
			// Hide keyboard
			F.hideKeyboard(this);
			softKeyboardIsAan = false;
		}
	}
	
	@Override
	public void handleGpsChanged() {
	}

	private void checkAutoKeyboard() {
		filterTextView.requestFocus();
	}

	private void selecteerSoort(ListView lv, int index) {
		F.debugLog(ctx, "selecteerSoort", index);
		// The adapter returns its cursor already moved to that row. The returned name is always
		// name_local, whichever name the list shows.
		Cursor soortenCursor = (Cursor) lv.getItemAtPosition(index);
		if (index < 0 || index >= soortenCursor.getCount()) return;

		if (soortenCursor.moveToPosition(index)) {
			int soort_ID = soortenCursor.getInt(soortenCursor.getColumnIndex("species_id"));
			String soortnaam = soortenCursor.getString(soortenCursor.getColumnIndex("name_local"));

			Intent intent = getIntent();
			intent.putExtra("species_id", soort_ID);
			intent.putExtra("species_name", soortnaam);
			setResult(RESULT_OK, intent);
			finish();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soortkiezen, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The list is drawn right away from the current cache and drawn again when the handler
		// reports that the reload has finished.
		if (item.getItemId() == R.id.primaire) {
			settings.togglePrimaireSoortnaam();
			reloadGroupCache();
			drawList();
			return true;
		}
		if (item.getItemId() == R.id.secundaire) {
			settings.toggleSecundaireSoortnaam();
			drawList();
			return true;
		}
		if (item.getItemId() == R.id.refresh) {
			// Deletes this project's and protocol's cached rows on a separate connection and then
			// refills them; the handler redraws the list when that is done.
			CacheDB cdb = new CacheDB(ctx).open();
			cdb.delete(projectId, protocolId);
			cdb.close();
			reloadGroupCache();
			return true;
		}
		// Returns false for any other item so the default menu handling applies.
		return false;
	}

}
