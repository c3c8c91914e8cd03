/*
 * Shows a project's visits as expandable cards, each listing its samples and their observations,
 * with small +1/−1 buttons on each observation to change its abundance. The whole list is rebuilt
 * by doList from the project JSON whenever something changes. visitMap and sampleMap hold the
 * expand/collapse state across rebuilds. Each created view carries a string tag ("V_", "S_" or
 * "O_" followed by ids joined with '#'), and the click listeners parse these tags back into ids.
 * Child screens for visits, samples and observations return through onActivityResult. A successful
 * observation insert ends this screen with RESULT_OK.
 */
package nl.selriro.wrnpro.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.Constants;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.data.JSONutils;
import nl.selriro.wrnpro.database.ProtocolDB;
import nl.selriro.wrnpro.database.ScaleDB;
import nl.selriro.wrnpro.database.ScalecodeDB;
import nl.selriro.wrnpro.database.SpeciesDB;
import nl.selriro.wrnpro.locatie.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing visits, samples and observations of one project. It relies on ctx, bundle and
 * settings from BasicActivity.
 */
public class VisitsSamplesObservationsActivity extends BasicActivity {

	/**
	 * Project data read from JSON storage in onCreate and again in each doList; the layout
	 * builders and adjustObservationAbundance read visits, samples and observations through it.
	 */
	private JSONObject projectJSON;
	private String projectId;
	private ScrollView scroller;
	/**
	 * Request codes for child screens. Only ADD_OBSERVATION gets special handling in
	 * onActivityResult; the others, including ADD_SAMPLE, go through the generic branch that reads
	 * returned ids from the result Intent.
	 */
	final private int SHOW_VISIT = 90;
	final private int SHOW_SAMPLE = 96;
	final private int SHOW_OBSERVATION = 100;
	final private int ADD_SAMPLE = 102;
	final private int ADD_OBSERVATION = 103;
	/**
	 * Expand state per visit id; true means expanded. A missing key counts as collapsed (see
	 * visitSelected).
	 */
	private HashMap<String, Boolean> visitMap = new HashMap<String, Boolean>();
	/**
	 * Expand state per sample, keyed "sampleId#visitId", so the same sample id under two visits
	 * gets separate entries. The sample head tag "S_" + key gives this key back after stripping
	 * two characters.
	 */
	private HashMap<String, Boolean> sampleMap = new HashMap<String, Boolean>();
	/**
	 * Used as a raw pixel value in setMargins and setPadding, which take pixels, not dp.
	 */
	static final int PADDING_SIZE = 10;
	/**
	 * Last known scroll offset of the list; doList restores it after rebuilding the views.
	 */
	private int scrollerTop = 0;
	/**
	 * True while doList rebuilds the views, so scroll events from the new, unscrolled ScrollView
	 * do not overwrite scrollerTop with 0.
	 */
	private boolean doNotAdjustScrollerTop = false;
	/**
	 * Records the scroll position only outside a rebuild; registered on each new ScrollView in
	 * doList.
	 */
	private final ViewTreeObserver.OnScrollChangedListener scrollListener = () -> {
		if (!doNotAdjustScrollerTop) {
			scrollerTop = scroller.getScrollY();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		projectId = bundle.getString("project_id");

		// if a visit-id is given in the call, then select this one
		String visitId = bundle.getString("visit_id");
		// A visit id passed by the caller starts out expanded.
		if ((visitId != null) && (visitId.length() > 0)) {
			visitMap.put(visitId, true);
		}

		// if a sample-id is given in the call, then select this one
		String sampleId = bundle.getString("sample_id");
		if ((sampleId != null) && (sampleId.length() > 0)) {
			// The key uses the same "sampleId#visitId" form as sampleMap entries built elsewhere,
			// so the passed sample starts out expanded.
			sampleMap.put(sampleId + "#" + visitId, true);
		}

		projectJSON = JSONutils.getProjectJSON(ctx, projectId);
		String projectName = JSONutils.getJSONString(projectJSON, Constants.JSON_PROJECT_NAME);
		// The test prefix is applied first and the project name appended after it, giving "<test
		// marker> <title> <project name>" outside production.
		if (!settings.getUseProd(ctx)) setTitle(getString(R.string.TESTVERSION) + " " + getTitle());
		setTitle(getTitle() + " " + projectName);

		// onResume runs right after onCreate, so the list is built a second time at startup.
		doList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		doList();
	}

	/**
	 * Rebuilds the whole screen: it sets a fresh content view, fills llMain with one card per
	 * visit and restores the scroll position. It is called after every state change (toggle, +/−1,
	 * resume, child result), so every view and listener here is recreated each time.
	 */
	private void doList() {
		// Cleared again only in the delayed task at the end, once the saved offset has been
		// reapplied.
		doNotAdjustScrollerTop = true;

		// setContentView creates a new view tree, so scroller and every child view below are new
		// objects on each call.
		setContentView(R.layout.visits_samples_observations);
		scroller = findViewById(R.id.scroller);
		// Removing first keeps the listener from being registered twice on the same observer.
		scroller.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		scroller.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		LinearLayout llMain = findViewById(R.id.llMain);
		// Enables the add-visit button only when today's date, formatted with Constants.df, lies
		// in the project's start/end range. F.inRange makes that comparison on the strings. Errors
		// only show a toast, and the list is still built.
		try {
			/*
			 * The "add" button is only enabled within the correct range of the project
			 * Zoek project, en ga na of nu tussen startdatum en einddatum project ligt
			 */
			JSONObject project = JSONutils.getProjectJSON(ctx, projectId);
			String startDate = project.getString(Constants.JSON_PROJECT_STARTDATE);
			String endDate = project.getString(Constants.JSON_PROJECT_ENDDATE);
			F.setButtonEnabled(ctx, R.id.btAdd, F.inRange(Constants.df.format(F.huidigeTijdstip()), startDate, endDate));
			F.setButtonEnabled(ctx, R.id.btProjectInfo, true);
		} catch (Exception e) {
			ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": " + e.toString(), Toast.LENGTH_SHORT).show();
		}

		llMain.setPadding(5, 5, 5, 5);

		// Opened once for the whole rebuild and closed at the end. Exceptions inside the list
		// building are caught, so the close is still reached.
		SpeciesDB speciesDB = new SpeciesDB(ctx).open();
		try {
			final TextView tvEmpty = findViewById(R.id.tvEmpty);
			projectJSON = JSONutils.getProjectJSON(ctx, projectId);
			JSONArray visits = JSONutils.getVisits(ctx, projectJSON, true);
			// With no visits, the text tells whether a visit can still be added, using the same
			// project date-range test as the add button.
			if ((visits == null) || (visits.length() == 0)) {
				tvEmpty.setVisibility(View.VISIBLE);
				String startDate = projectJSON.getString(Constants.JSON_PROJECT_STARTDATE);
				String endDate = projectJSON.getString(Constants.JSON_PROJECT_ENDDATE);
				if (F.inRange(Constants.df.format(F.huidigeTijdstip()), startDate, endDate)) {
					((TextView) findViewById(R.id.tvEmpty)).setText(R.string.NO_VISITS);
				} else {
					((TextView) findViewById(R.id.tvEmpty)).setText(R.string.NO_VISITS_POSSIBLE);
				}
			} else {
				tvEmpty.setVisibility(View.GONE);
				// Clears anything placed in llMain before the cards for the current visits are
				// added.
				llMain.removeAllViews();
				for (int i = 0; i < visits.length(); i++) {
					JSONObject visit = visits.getJSONObject(i);
					String visitId = JSONutils.getJSONString(visit, Constants.JSON_VISIT_ID);
					boolean visitIsFromOtherUser = false;
					String visitUser = JSONutils.getJSONString(visit, Constants.JSON_VISIT_USER);
					// An empty user name counts as the current user's own visit. Another user's
					// visit gets a " *" suffix and no add or +/−1 controls.
					if ((visitUser.length() > 0) && (!visitUser.equals(settings.getUserName()))) {
						visitIsFromOtherUser = true;
					}
					boolean usesSample;
					// check whether sample is used, check old data
					ProtocolDB protocolDB = new ProtocolDB(ctx).open();
					usesSample = protocolDB.getUsesSample(JSONutils.getJSONInt(visit, Constants.JSON_VISIT_PROTOCOL_ID));
					protocolDB.close();

					// For protocols without samples, the visit may be repaired first. A non-null
					// result is copied through a string round trip, saved, and then used for
					// rendering.
					if (!usesSample) {
						JSONObject newVisit = JSONutils.repairForMultipleSamples(ctx, projectJSON, visitId);
						if (newVisit != null) {
							visit = new JSONObject(newVisit.toString());
							JSONutils.saveVisit(ctx, projectJSON, visit);
						}
					}
					String visitName = JSONutils.visitName(visit);
					if (visitIsFromOtherUser) visitName = visitName + " *";
					JSONArray samples = JSONutils.getSamples(ctx, projectJSON, visitId, true);
					int numberOfSamples = (samples == null) ? 0 : samples.length();
					// Produces e.g. "1 sample", "3 samples" or "0 samples". A leading "0" makes
					// the head builders show an empty icon instead of an expand icon.
					String samplesLine = ((numberOfSamples == 1) ? "1 " + getString(R.string.SAMPLE) : numberOfSamples + " " + getString(R.string.SAMPLES));

					LinearLayout llVisitLayout = new LinearLayout(ctx);
					llMain.addView(llVisitLayout);
					// addView has just given the child default LinearLayout params, so the cast
					// works; before addView, getLayoutParams would return null.
					LinearLayout.LayoutParams llVisitLayoutParams = (LinearLayout.LayoutParams) llVisitLayout.getLayoutParams();
					llVisitLayout.setOrientation(LinearLayout.VERTICAL);
					llVisitLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					llVisitLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
					llVisitLayoutParams.setMargins(PADDING_SIZE, PADDING_SIZE, PADDING_SIZE, PADDING_SIZE);
					llVisitLayout.setLayoutParams(llVisitLayoutParams);
					llVisitLayout.setBackgroundResource(settings.darkThemeSelected() ? R.drawable.button_grijs_2 : R.drawable.button_grijs_d);
					// Adding the head (with the button to insert a new sample)
					RelativeLayout visitHeadRelativeLayout = getVisitHeadRelativeLayout(visitId, visitName, samplesLine, usesSample, visitIsFromOtherUser);
					llVisitLayout.addView(visitHeadRelativeLayout);
					// Copies the head's "V_" tag onto the whole card.
					llVisitLayout.setTag(visitHeadRelativeLayout.getTag());

					// adding the samples with observations
					if ((samples != null) && (visitSelected(visitId) || (!usesSample))) {
						// only when visit is selected, we show the samples and/or observations
						for (int j = 0; j < samples.length(); j++) {
							JSONObject sample = samples.getJSONObject(j);
							String sampleId = JSONutils.getJSONString(sample, Constants.JSON_SAMPLE_ID);
							String sampleDescription = JSONutils.getJSONString(sample, Constants.JSON_SAMPLE_NUMBER);
							JSONArray observations = JSONutils.getObservations(ctx, projectJSON, visitId, sampleId, true);
							int numberOfObservations = (observations == null) ? 0 : observations.length();
							String observationsLine = ((numberOfObservations == 1) ? "1 " + getString(R.string.OBSERVATION) : numberOfObservations + " " + getString(R.string.OBSERVATIONS));
							RelativeLayout sampleRelativeLayout = getSampleRelativeLayout(sampleId, visitId, sampleDescription, observationsLine, visitIsFromOtherUser);
							if (usesSample) {
								llVisitLayout.addView(sampleRelativeLayout);
							} else {
								// only one sample, so the summary line from the sample is shown at the visit lines
								setSummary(visitHeadRelativeLayout, observationsLine);
								visitHeadRelativeLayout.invalidate();
							}

							if (observations == null) continue;
							// Observations appear only under an expanded visit, and with sample
							// protocols also only under an expanded sample. For example, a sample
							// protocol with the visit expanded but sample s collapsed skips s's
							// observations.
							if (!(visitSelected(visitId))) continue;
							if (!(sampleSelected(sampleId + "#" + visitId)) && (usesSample)) continue;

							for (int k = 0; k < observations.length(); k++) {
								JSONObject observation = observations.getJSONObject(k);
								// Type defaults to 1 when missing. Type 1 shows the species name
								// from SpeciesDB; other types show the stored info text.
								int observationType = JSONutils.getJSONInt(observation, Constants.JSON_OBSERVATION_TYPE, 1);
								String observationId = JSONutils.getJSONString(observation, Constants.JSON_OBSERVATION_ID);
								String dateTime = F.safeSubstring(JSONutils.getJSONString(observation, Constants.JSON_OBSERVATION_TIME), 0, 5);
								String abundance = F.getAbundany(ctx, observation);

								int speciesId = JSONutils.getJSONInt(observation, Constants.JSON_OBSERVATION_SPECIES_ID);
								String text = JSONutils.getJSONString(observation, Constants.JSON_OBSERVATION_INFO);
								if (observationType == 1) {
									text = speciesDB.getName(speciesId);
								}
								// Tag format "O_<observationId>#<sampleId>#<visitId>", split on
								// '#' by adjustObservationAbundance and observationListener. Ids
								// containing '#' would break that parse.
								String tag = "O_" + observationId + "#" + sampleId + "#" + visitId;

								RelativeLayout rlObservationLayout = new RelativeLayout(ctx);
								rlObservationLayout.setBackgroundResource(settings.darkThemeSelected() ? R.drawable.button_grijs_1 : R.drawable.button_grijs_e);
								rlObservationLayout.setTag(tag);
								// Fixed row height of 50 dp, converted to pixels, because
								// LayoutParams take pixels.
								RelativeLayout.LayoutParams relativeLayoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, F.dpToPx(ctx, 50));
								relativeLayoutParameters.setMargins(0, 2, 0, 5);
								rlObservationLayout.setLayoutParams(relativeLayoutParameters);
								rlObservationLayout.setOnClickListener(observationListener);

								int abundanceButtonId = F.generateViewId();
								int textButtonId = F.generateViewId();

								TextView tvObservation = new TextView(ctx);
								tvObservation.setEllipsize(TextUtils.TruncateAt.END);
								tvObservation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
								tvObservation.setTypeface(null, Typeface.BOLD);
								// An abundance in parentheses goes after the name ("time  name
								// (…)"); any other abundance goes before it ("time  3 name").
								if (abundance.startsWith("(")) {
									tvObservation.setText(dateTime + "  " + text + " " + abundance);
								} else {
									tvObservation.setText(dateTime + "  " + abundance + " " + text);
								}
								tvObservation.setId(textButtonId);
								tvObservation.setTag(tag);
								tvObservation.setMaxLines(1);

								ImageView imageViewMinus1 = new ImageView(ctx);
								imageViewMinus1.setImageResource(R.drawable.zoom_out);
								imageViewMinus1.setTag(tag);
								imageViewMinus1.setPadding(20, 0, 30, 0);
								imageViewMinus1.setId(F.generateViewId());
								imageViewMinus1.setOnClickListener(minus1Listener);

								ImageView imageViewPlus1 = new ImageView(ctx);
								imageViewPlus1.setImageResource(R.drawable.zoom_in);
								imageViewPlus1.setTag(tag);
								imageViewPlus1.setPadding(0, 0, 10, 0);
								imageViewPlus1.setId(F.generateViewId());
								imageViewPlus1.setOnClickListener(plus1Listener);

								rlObservationLayout.addView(tvObservation);
								// After addView to a RelativeLayout, the params are
								// RelativeLayout.LayoutParams, so rules can be added.
								RelativeLayout.LayoutParams relativeLayoutParametersTvObservationAbundance = (RelativeLayout.LayoutParams) tvObservation.getLayoutParams();

								int spotForButtonId = abundanceButtonId;
								// applies to both minus and plus
								relativeLayoutParametersTvObservationAbundance.addRule(RelativeLayout.RIGHT_OF, spotForButtonId);
								relativeLayoutParametersTvObservationAbundance.addRule(RelativeLayout.CENTER_VERTICAL);

								// The ±1 buttons appear only for observations whose id passes
								// F.isUUID and only on the user's own visits. Otherwise a 90 dp
								// right margin is used instead.
								if (F.isUUID(observationId) && !visitIsFromOtherUser) {
									rlObservationLayout.addView(imageViewMinus1);
									rlObservationLayout.addView(imageViewPlus1);
									RelativeLayout.LayoutParams relativeLayoutParametersPlus1 = (RelativeLayout.LayoutParams) imageViewPlus1.getLayoutParams();
									relativeLayoutParametersPlus1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									// -1 is RelativeLayout.TRUE, enabling the centring rule.
									relativeLayoutParametersPlus1.addRule(RelativeLayout.CENTER_VERTICAL, -1);
									imageViewPlus1.setLayoutParams(relativeLayoutParametersPlus1);

									RelativeLayout.LayoutParams relativeLayoutParametersMinus1 = (RelativeLayout.LayoutParams) imageViewMinus1.getLayoutParams();
									// Minus is positioned relative to plus, which works because
									// plus got its id through setId above.
									relativeLayoutParametersMinus1.addRule(RelativeLayout.LEFT_OF, imageViewPlus1.getId());
									relativeLayoutParametersMinus1.addRule(RelativeLayout.CENTER_VERTICAL, -1);
									imageViewMinus1.setLayoutParams(relativeLayoutParametersMinus1);

									relativeLayoutParametersTvObservationAbundance.setMargins(PADDING_SIZE, 0, 0, 0);
								} else {
									relativeLayoutParametersTvObservationAbundance.setMargins(PADDING_SIZE, 0, F.dpToPx(ctx, 90), 0);
								}
								tvObservation.setLayoutParams(relativeLayoutParametersTvObservationAbundance);

								rlObservationLayout.setPadding(0, PADDING_SIZE, 0, PADDING_SIZE);
								llVisitLayout.addView(rlObservationLayout);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": " + e.toString(), Toast.LENGTH_SHORT).show();
		}
		llMain.invalidate();
		// The scroll position is restored 100 ms later, after the new views have been laid out.
		// Only then is the flag cleared, so layout-time scroll events cannot overwrite
		// scrollerTop.
		new Handler().postDelayed(() -> {
			scroller.setScrollY(scrollerTop);
			doNotAdjustScrollerTop = false;
		}, 100);
		speciesDB.close();
	}

	/**
	 * Steps one observation's abundance up or down and saves it. The tag "O_a#b#c" becomes, after
	 * substring(2) and the split, observationId a, sampleId b and visitId c. On a limit or a
	 * non-numeric value it shows a toast and saves the values unchanged.
	 */
	private void adjustObservationAbundance(String tag, boolean plus) {
		String[] ids = tag.substring(2).split("#");
		String visitId = ids[2];
		String sampleId = ids[1];
		String observationId = ids[0];
		JSONObject visit = JSONutils.getVisit(ctx, projectJSON, visitId);
		// Zero is allowed as a count only when the visit field equals exactly "Y".
		boolean allowZeroCount = (JSONutils.getJSONString(visit, Constants.JSON_VISIT_ALLOW_ZERO_COUNT).equals("Y"));

		JSONObject observation = JSONutils.getObservation(ctx, projectJSON, visitId, sampleId, observationId);
		int scaleId = JSONutils.getJSONInt(observation, Constants.JSON_OBSERVATION_SCALE_ID);
		int sclId = JSONutils.getJSONInt(observation, Constants.JSON_OBSERVATION_SCALECODE_ID);
		String abundance = JSONutils.getJSONString(observation, Constants.JSON_OBSERVATION_ABUNDANCE);
		// look up the input mode of the scale
		ScaleDB scaleDB = new ScaleDB(ctx).open();
		// Input mode 1 steps through the scale's codes; any other mode treats the abundance as a
		// number.
		int inputModus = scaleDB.getInputModus(scaleId);
		scaleDB.close();

		if (inputModus == 1) {
			ScalecodeDB scaleCodeDB = new ScalecodeDB(ctx).open();
			// Observations without a stored scale-code id get it by looking up their abundance
			// text in the scale.
			if (sclId == 0) {
				sclId = scaleCodeDB.getId(scaleId, abundance);
			}
			// A result of 0 or less means no further code in that direction, so sclId stays as it
			// was. In this mode only the scale-code id changes; the abundance text is saved
			// unchanged.
			int nextScalecodeId = scaleCodeDB.nextScaleCode(scaleId, sclId, plus); // plus bepaalt of we plus of min zijn
			if (nextScalecodeId > 0) {
				sclId = nextScalecodeId;
			} else {
				ToastCompat.makeText(ctx, plus ? R.string.ABUNDANCE_IS_MAX : R.string.ABUNDANCE_IS_MIN, Toast.LENGTH_SHORT).show();
			}
			scaleCodeDB.close();
		} else {
			if (F.isNumeric(abundance)) {
				// Plus is never limited. For minus, "3" becomes "2"; "1" becomes "0" only when
				// zero counts are allowed and otherwise gives the minimum toast; "0" would give -1
				// and is always refused.
				double newAbundance = Double.parseDouble(abundance) + (plus ? 1 : -1);
				if (!plus && ((newAbundance < 0) || ((newAbundance <= 0) && !allowZeroCount))) {
					ToastCompat.makeText(ctx, R.string.ABUNDANCE_IS_MIN, Toast.LENGTH_SHORT).show();
				} else {
					// Whole-number input stays integer text ("3" → "4"); other numbers use
					// Double.toString ("2.5" → "3.5").
					abundance = F.isInteger(abundance) ? Integer.toString((int) newAbundance) : Double.toString(newAbundance);
				}
			} else {
				ToastCompat.makeText(ctx, R.string.ABUNDANCE_NOT_NUMERIC, Toast.LENGTH_SHORT).show();
			}
		}
		try {
			// put changes the loaded observation object itself and returns it; that object is then
			// saved.
			JSONObject newObservation = observation
					.put(Constants.JSON_OBSERVATION_ABUNDANCE, abundance)
					.put(Constants.JSON_OBSERVATION_SCALE_ID, scaleId)
					.put(Constants.JSON_OBSERVATION_SCALECODE_ID, sclId);
			JSONutils.saveObservation(ctx, projectJSON, visitId, sampleId, newObservation);
		} catch (Exception e) {
			ToastCompat.makeText(ctx, getString(R.string.ERROR) + ": " + e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Null-safe lookup: an unknown visit id is treated as collapsed.
	 */
	private boolean visitSelected(String visitId) {
		Boolean b = visitMap.get(visitId);
		return (b != null) && b;
	}

	/**
	 * Same null-safe lookup for sample keys ("sampleId#visitId").
	 */
	private boolean sampleSelected(String sampleId) {
		Boolean b = sampleMap.get(sampleId);
		return (b != null) && b;
	}

	/**
	 * Replaces the summary text of a visit head. It depends on the child order from
	 * getVisitHeadRelativeLayout: child 0 is the expand icon, child 1 is the vertical layout whose
	 * child 1 is the summary TextView. A text starting with "0" also swaps the icon for the empty
	 * image.
	 */
	private void setSummary(RelativeLayout rl, String summaryLinePlusSuffix) {
		LinearLayout linearLayout = (LinearLayout) rl.getChildAt(1);
		TextView tv = (TextView) linearLayout.getChildAt(1);
		tv.setText(summaryLinePlusSuffix);
		if (summaryLinePlusSuffix.startsWith("0")) {
			ImageView iv = (ImageView) rl.getChildAt(0);
			iv.setImageResource(R.drawable.leeg);
		}
		tv.invalidate();
		linearLayout.invalidate();
	}

	/*
	 * OnClick for visit head and sample head: toggles whether the samples or observations are shown
	 */
	OnClickListener visitListener = v -> {
		String visitId = v.getTag().toString().substring(2);
		visitMap.put(visitId, !visitSelected(visitId));
		doList();
	};
	/**
	 * Sample heads carry "S_<sampleId>#<visitId>", so substring(2) yields the sampleMap key
	 * directly.
	 */
	OnClickListener sampleListener = v -> {
		String sampleId = v.getTag().toString().substring(2);
		sampleMap.put(sampleId, !sampleSelected(sampleId));
		doList();
	};

	/**
	 * Builds a visit head: expand icon, name and summary lines, and a button row (map, add, info).
	 * It also registers unseen visits in visitMap as collapsed, so the expand icon and the map
	 * agree on the next rebuild.
	 */
	private RelativeLayout getVisitHeadRelativeLayout(final String visitId, String visitName, final String summaryLinePlusSuffix, final boolean useSample, final boolean visitIsFromOtherUser) {
		final RelativeLayout headRelativeLayout = new RelativeLayout(ctx);
		headRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		// here the plus/minus button is set. For this, we need to know whether we have samples
		ImageView iv = new ImageView(ctx);
		iv.setId(F.generateViewId());
		// Summary lines beginning with "0" mean nothing to expand. A visit already in the map is
		// forced to collapsed; an unknown visit is left out and still reads as collapsed.
		if (summaryLinePlusSuffix.startsWith("0")) { // no samples at all
			iv.setImageResource(R.drawable.leeg);  // then DO NOT show a plus/minus icon.
			if (visitMap.containsKey(visitId)) visitMap.put(visitId, false);
		} else {
			// if visit known in visitMap, take from there whether it is expanded, if not, then show the expand icon
			if (visitMap.containsKey(visitId)) {
				if (visitSelected(visitId)) {
					iv.setImageResource(settings.darkThemeSelected() ? R.drawable.ic_collapse_dark : R.drawable.ic_collapse_light);
				} else {
					iv.setImageResource(settings.darkThemeSelected() ? R.drawable.ic_expand_dark : R.drawable.ic_expand_light);
				}
			} else {
				visitMap.put(visitId, false);
				iv.setImageResource(settings.darkThemeSelected() ? R.drawable.ic_expand_dark : R.drawable.ic_expand_light);
			}
		}
		iv.setPadding(5, 10, 5, 10);
		RelativeLayout.LayoutParams ivPlusLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ivPlusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iv.setLayoutParams(ivPlusLayoutParams);

		// adding the line "Visit ..." and the line "x samples/observations"
		LinearLayout llVisit = new LinearLayout(ctx);
		llVisit.setOrientation(LinearLayout.VERTICAL);
		TextView tvVisitName = new TextView(ctx);
		tvVisitName.setEllipsize(TextUtils.TruncateAt.END);
		tvVisitName.setText(getString(R.string.VISIT) + " " + visitName);
		tvVisitName.setTypeface(null, Typeface.BOLD);
		tvVisitName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		TextView tvSummaryLine = new TextView(ctx);
		tvSummaryLine.setText(summaryLinePlusSuffix);
		RelativeLayout.LayoutParams llLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llLayoutParams.addRule(RelativeLayout.RIGHT_OF, iv.getId());
		llVisit.setLayoutParams(llLayoutParams);
		llVisit.addView(tvVisitName);
		llVisit.addView(tvSummaryLine);

		// adding the "map", the "+", and the "i"
		// If the visit is from another user, then the + has no action
		ImageView ivMap = new ImageView(ctx);
		ivMap.setImageResource(R.drawable.instippen);
		ivMap.setTag(visitId);
		ivMap.setPadding(0, 0, 25, 0);
		ivMap.setId(F.generateViewId());
		ivMap.setOnClickListener(view -> {
			Object tag = view.getTag();
			if (tag == null) return;
			String clickedVisitId = tag.toString();
			Intent myIntent = new Intent(ctx, Map.class);
			myIntent.putExtra("project_id", projectId);
			myIntent.putExtra("visit_id", clickedVisitId);
			myIntent.putExtra("modus", 7); // show a visit
			startActivity(myIntent);
		});

		// adding the +
		ImageView ivPlusButton = new ImageView(ctx);
		// For another user's visit, the image is blank and no click listener is attached.
		ivPlusButton.setImageResource(visitIsFromOtherUser ? R.drawable.leeg : R.drawable.zoom_in);
		ivPlusButton.setTag(visitId);
		ivPlusButton.setPadding(0, 0, 25, 0);
		ivPlusButton.setId(F.generateViewId());
		if (!visitIsFromOtherUser) {
			ivPlusButton.setOnClickListener(view -> {
				Object tag = view.getTag();
				if (tag == null) return;
				String clickedVisitId = tag.toString();
				if (useSample) { // then create sample with observation
					Intent myIntent = new Intent(ctx, SampleInsertUpdateActivity.class);
					myIntent.putExtra("project_id", projectId);
					myIntent.putExtra("visit_id", clickedVisitId);
					myIntent.putExtra("modus", 1);
					startActivityForResult(myIntent, ADD_SAMPLE);
				} else { // then just create observation
					Intent myIntent = new Intent(ctx, ObservationInsertUpdateActivity.class);
					myIntent.putExtra("project_id", projectId);
					myIntent.putExtra("visit_id", clickedVisitId);
					myIntent.putExtra("modus", 1);
					startActivityForResult(myIntent, ADD_OBSERVATION);
				}
			});
		}

		// adding the i
		ImageView ivInfo = new ImageView(ctx);
		ivInfo.setImageResource(R.drawable.ic_info);
		ivInfo.setTag(visitId);
		ivInfo.setPadding(0, 0, 5, 0);
		ivInfo.setId(F.generateViewId());
		ivInfo.setOnClickListener(view -> {
			Object tag = view.getTag();
			if (tag == null) return;
			String clickedVisitId = tag.toString();
			Intent myIntent = new Intent(ctx, VisitInfoActivity.class);
			myIntent.putExtra("project_id", projectId);
			myIntent.putExtra("visit_id", clickedVisitId);
			startActivityForResult(myIntent, SHOW_VISIT);
		});

		headRelativeLayout.addView(iv);
		headRelativeLayout.addView(llVisit);
		LinearLayout buttonsLinearLayout = new LinearLayout(ctx);
		buttonsLinearLayout.setPadding(0, 20, 0, 10);
		buttonsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Map and add buttons appear only while now lies in the visit's start/end period. Empty
		// times default to 00:00 and 23:59, so a date-only period covers whole days. Unparsable
		// dates leave enabled true and are only logged.
		try {
			JSONObject visit = JSONutils.getVisit(ctx, projectJSON, visitId);
			String startDate = visit.getString(Constants.JSON_VISIT_STARTDATE);
			String endDate = visit.getString(Constants.JSON_VISIT_ENDDATE);
			String startTime = visit.getString(Constants.JSON_VISIT_STARTTIME);
			String endTime = visit.getString(Constants.JSON_VISIT_ENDTIME);
			if (startTime.isEmpty()) startTime = "00:00";
			if (endTime.isEmpty()) endTime = "23:59";
			boolean enabled = true;
			try {
				Date start = Constants.tdf4.parse(startDate + " " + startTime + ":00");
				Date end = Constants.tdf4.parse(endDate + " " + endTime + ":00");
				Date now = new Date();
				enabled = (start.getTime() <= now.getTime()) && (now.getTime() <= end.getTime());
			} catch (ParseException e) {
				F.debugLog(ctx, "visit invalid dates: " + startDate + " " + startTime + " " + endDate + " " + endTime + ": " + e.toString(), true);
			}
			if (enabled) {
				int pId = JSONutils.getJSONInt(visit, Constants.JSON_VISIT_PROTOCOL_ID);
				ProtocolDB protocolDB = new ProtocolDB(ctx).open();
				boolean usesSample = protocolDB.getUsesSample(pId);
				protocolDB.close();
				// The map button sits on the visit head only for protocols without samples; sample
				// protocols put it on each sample head.
				if (!usesSample) buttonsLinearLayout.addView(ivMap);
				buttonsLinearLayout.addView(ivPlusButton);
			}
		} catch (JSONException e) {
			F.debugLog(ctx, "getVisitHeadRelativeLayout: " + e.toString(), true);
		}
		buttonsLinearLayout.addView(ivInfo);
		llVisit.addView(buttonsLinearLayout);
		headRelativeLayout.setTag("V_" + visitId);
		headRelativeLayout.setOnClickListener(visitListener);
		headRelativeLayout.setPadding(0, PADDING_SIZE, 0, PADDING_SIZE);
		return headRelativeLayout;
	}

	/**
	 * Builds a sample head, indented by a text view of spaces, with expand icon, name and summary
	 * lines, and map, add and info buttons. Like the visit head, it registers unseen samples in
	 * sampleMap as collapsed.
	 */
	private RelativeLayout getSampleRelativeLayout(String sampleId, String visitId, String name, final String summaryLinePlusSuffix, final boolean visitIsFromOtherUser) {
		/*
		 * Create main relative layout
		 */
		RelativeLayout headRelativeLayout = new RelativeLayout(ctx);
		headRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		// here the fake-indent textview is set. This textview pushes the sample to the right!
		TextView tvIndent = new TextView(ctx);
		tvIndent.setText("    ");
		tvIndent.setId(F.generateViewId());
		RelativeLayout.LayoutParams rlLayoutParamsIndent = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlLayoutParamsIndent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tvIndent.setLayoutParams(rlLayoutParamsIndent);

		// here the plus/minus button is set
		ImageView ivPlus = new ImageView(ctx);
		ivPlus.setId(F.generateViewId());
		String key = sampleId + "#" + visitId;
		if (summaryLinePlusSuffix.startsWith("0")) { // no observations at all
			ivPlus.setImageResource(R.drawable.leeg);
			// Unlike visits, a sample without observations keeps its existing state; only unknown
			// keys are set to false.
			if (!sampleMap.containsKey(key)) sampleMap.put(key, false);
		} else {
			// if sample known in sampleMap, take from there whether it is expanded, if not, then show the expand icon
			if (sampleMap.containsKey(key)) {
				if (sampleSelected(key)) {
					ivPlus.setImageResource(settings.darkThemeSelected() ? R.drawable.ic_collapse_dark : R.drawable.ic_collapse_light);
				} else {
					ivPlus.setImageResource(settings.darkThemeSelected() ? R.drawable.ic_expand_dark : R.drawable.ic_expand_light);
				}
			} else {
				sampleMap.put(key, false);
				ivPlus.setImageResource(settings.darkThemeSelected() ? R.drawable.ic_expand_dark : R.drawable.ic_expand_light);
			}
		}
		ivPlus.setPadding(5, 10, 5, 10);
		RelativeLayout.LayoutParams ivPlusLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ivPlusLayoutParams.addRule(RelativeLayout.RIGHT_OF, tvIndent.getId());
		ivPlus.setLayoutParams(ivPlusLayoutParams);

		// this linear layout contains two text views (one for the "Sample..." and one for the summary line)
		LinearLayout llSummary = new LinearLayout(ctx);
		llSummary.setOrientation(LinearLayout.VERTICAL);
		TextView tvName = new TextView(ctx);
		tvName.setEllipsize(TextUtils.TruncateAt.END);
		tvName.setText(getString(R.string.SAMPLE) + (name.isEmpty() ? "" : ": " + name));
		tvName.setTypeface(null, Typeface.BOLD);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		TextView tvSummaryLine = new TextView(ctx);
		tvSummaryLine.setText(summaryLinePlusSuffix);
		RelativeLayout.LayoutParams llLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llLayoutParams.addRule(RelativeLayout.RIGHT_OF, ivPlus.getId());
		llSummary.setLayoutParams(llLayoutParams);
		llSummary.addView(tvName);
		llSummary.addView(tvSummaryLine);

		// Add the "Map" and the "+"
		ImageView ivMap = new ImageView(ctx);
		ivMap.setImageResource(R.drawable.instippen);
		// Button tags hold the bare key, so split("#") gives [sampleId, visitId].
		ivMap.setTag(key);
		ivMap.setPadding(0, 0, 25, 0);
		ivMap.setId(F.generateViewId());
		ivMap.setOnClickListener(view -> {
			Object tag = view.getTag();
			if (tag == null) return;
			String[] ids = tag.toString().split("#");
			String clickedSampleId = ids[0];
			String clickedVisitId = ids[1];
			Intent myIntent = new Intent(ctx, Map.class);
			myIntent.putExtra("project_id", projectId);
			myIntent.putExtra("visit_id", clickedVisitId);
			myIntent.putExtra("sample_id", clickedSampleId);
			// Mode 8 is passed to the map screen for a sample, next to mode 7 used for a visit.
			myIntent.putExtra("modus", 8);
			startActivity(myIntent);
		});

		ImageView ivAdd = new ImageView(ctx);
		ivAdd.setImageResource(visitIsFromOtherUser ? R.drawable.leeg : R.drawable.zoom_in);
		ivAdd.setTag(key);
		ivAdd.setPadding(0, 0, 25, 0);
		ivAdd.setId(F.generateViewId());
		if (!visitIsFromOtherUser) {
			ivAdd.setOnClickListener(view -> {
				Object tag = view.getTag();
				if (tag == null) return;
				String[] ids = tag.toString().split("#");
				String clickedSampleId = ids[0];
				String clickedVisitId = ids[1];
				Intent myIntent = new Intent(ctx, ObservationInsertUpdateActivity.class);
				myIntent.putExtra("project_id", projectId);
				myIntent.putExtra("visit_id", clickedVisitId);
				myIntent.putExtra("sample_id", clickedSampleId);
				myIntent.putExtra("modus", 1);
				startActivityForResult(myIntent, ADD_OBSERVATION);
			});
		}

		ImageView ivInfo = new ImageView(ctx);
		ivInfo.setImageResource(R.drawable.ic_info);
		ivInfo.setTag(key);
		ivInfo.setPadding(0, 0, 5, 0);
		ivInfo.setId(F.generateViewId());
		ivInfo.setOnClickListener(view -> {
			Object tag = view.getTag();
			if (tag == null) return;
			String[] ids = tag.toString().split("#");
			String clickedSampleId = ids[0];
			String clickedVisitId = ids[1];
			Intent myIntent = new Intent(ctx, SampleInfoActivity.class);
			myIntent.putExtra("project_id", projectId);
			myIntent.putExtra("visit_id", clickedVisitId);
			myIntent.putExtra("sample_id", clickedSampleId);
			startActivityForResult(myIntent, SHOW_SAMPLE);
		});

		headRelativeLayout.addView(tvIndent);
		headRelativeLayout.addView(ivPlus);
		headRelativeLayout.addView(llSummary);
		LinearLayout buttonsLinearLayout = new LinearLayout(ctx);
		buttonsLinearLayout.setPadding(0, 20, 0, 10);
		buttonsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		try {
			JSONObject sample = JSONutils.getSample(ctx, projectJSON, visitId, sampleId);
			String startDate = sample.getString(Constants.JSON_SAMPLE_STARTDATE);
			String endDate = sample.getString(Constants.JSON_SAMPLE_ENDDATE);
			String startTime = sample.getString(Constants.JSON_SAMPLE_STARTTIME);
			String endTime = sample.getString(Constants.JSON_SAMPLE_ENDTIME);
			if (startTime.isEmpty()) startTime = "00:00";
			if (endTime.isEmpty()) endTime = "23:59";

			boolean enabled = true;
			try {
				Date start = Constants.tdf4.parse(startDate + " " + startTime + ":00");
				Date end = Constants.tdf4.parse(endDate + " " + endTime + ":00");
				Date now = new Date();
				enabled = (start.getTime() <= now.getTime()) && (now.getTime() <= end.getTime());
			} catch (ParseException e) {
				F.debugLog(ctx, "sample invalid dates: " + startDate + " " + startTime + " " + endDate + " " + endTime + ": " + e.toString(), true);
			}
			// Both map and add depend only on the sample's own period; the same defaults and parse
			// fallback apply as for visits.
			if (enabled) {
				buttonsLinearLayout.addView(ivMap);
				buttonsLinearLayout.addView(ivAdd);
			}
		} catch (JSONException e) {
			F.debugLog(ctx, "getSampleRelativeLayout: " + e.toString(), true);
		}
		buttonsLinearLayout.addView(ivInfo);
		llSummary.addView(buttonsLinearLayout);

		// This tag is what sampleListener toggles on a click.
		headRelativeLayout.setTag("S_" + sampleId + "#" + visitId);
		headRelativeLayout.setOnClickListener(sampleListener);
		headRelativeLayout.setPadding(0, PADDING_SIZE, 0, PADDING_SIZE);

		return headRelativeLayout;
	}

	/**
	 * Handling of the +1 button
	 **/
	OnClickListener plus1Listener = v -> {
		Object tag = v.getTag();
		if (tag == null) return;
		// The new value is saved first and then the list is rebuilt, so the row shows the stored
		// abundance.
		adjustObservationAbundance(tag.toString(), true);
		doList();
	};

	/**
	 * Handling of the -1 button
	 **/
	OnClickListener minus1Listener = v -> {
		Object tag = v.getTag();
		if (tag == null) return;
		// Same flow as plus1Listener, with the minimum checks of adjustObservationAbundance.
		adjustObservationAbundance(tag.toString(), false);
		doList();
	};

	/**
	 * Handling of a click on the observation line.
	 * Opens the observation info screen for the observation in the tag
	 */
	OnClickListener observationListener = v -> {
		Object tag = v.getTag();
		if (tag == null) return;
		// The tag is parsed the same way as in adjustObservationAbundance: after the two-character
		// prefix, the order is observationId, sampleId, visitId.
		String[] ids = tag.toString().substring(2).split("#");
		String observationId = ids[0];
		String sampleId = ids[1];
		String visitId = ids[2];
		Intent myIntent = new Intent(ctx, ObservationInfoActivity.class);
		myIntent.putExtra("project_id", projectId);
		myIntent.putExtra("visit_id", visitId);
		myIntent.putExtra("sample_id", sampleId);
		myIntent.putExtra("observation_id", observationId);
		startActivityForResult(myIntent, SHOW_OBSERVATION);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADD_OBSERVATION) {
			if (resultCode == RESULT_OK) { // an observation was added, so set result and finish this activity
				setResult(RESULT_OK, data);
				finish();
			} else { // no insert of observation
				doList();
			}
		} else if (data != null) { // here the data is also used within this screen
			String returnedProjectId = data.getStringExtra("project_id");
			if (returnedProjectId != null) {
				projectId = returnedProjectId;
			}
			String sampleId = data.getStringExtra("sample_id");
			String visitId = data.getStringExtra("visit_id");
			if ((sampleId != null) && (sampleId.length() > 0) && (visitId != null) && (visitId.length() > 0)) {
				// Only sampleMap is replaced, with just the returned sample expanded, and visitMap
				// is kept. The sample's observations therefore show only if its visit is already
				// expanded.
				sampleMap = new HashMap<String, Boolean>();
				sampleMap.put(sampleId + "#" + visitId, true);
			} else if ((visitId != null) && (visitId.length() > 0)) {
				// With only a visit id returned, every other visit is collapsed and that one
				// expanded.
				visitMap = new HashMap<String, Boolean>();
				visitMap.put(visitId, true);
			}
			doList();
		}
	}

	/**
	 * Request code 0 for both buttons falls into the generic branch of onActivityResult, which
	 * uses any returned ids to pick what to expand.
	 */
	public void myClickHandler(View v) {
		if (v.getId() == R.id.btAdd) {
			Intent myIntent = new Intent(this, VisitInsertUpdateActivity.class);
			myIntent.putExtra("project_id", projectId);
			myIntent.putExtra("modus", 1);
			startActivityForResult(myIntent, 0);
		}
		if (v.getId() == R.id.btProjectInfo) {
			Intent myIntent = new Intent(ctx, ProjectInfoActivity.class);
			myIntent.putExtra("project_id", projectId);
			startActivityForResult(myIntent, 0);
		}
	}
}
