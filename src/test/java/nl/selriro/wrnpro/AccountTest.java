/*
 * Robolectric tests of the account page of the settings screen, run against the test server after
 * logging in. Each test builds the screen fresh, sets preference values directly, and waits for
 * the toast or dialog the screen reports. The cases are an unknown company, a right or wrong
 * password, and a change of user that must be confirmed and that removes the downloaded projects.
 */
package nl.selriro.wrnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;

import nl.selriro.wrnpro.database.ProjectsDB;
import nl.selriro.wrnpro.instellingen.Instellingenscherm;
import nl.selriro.wrnpro.instellingen.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerTest {
  private Instellingenscherm act;

  @Before
  public void openAccountPage() {
    login();
  }

  private void open() {
    // The ACCOUNT action makes the settings screen show its account page; setup() brings the
    // activity to the resumed state.
    act = Robolectric.buildActivity(Instellingenscherm.class, new Intent("nl.selriro.wrnpro.ACCOUNT")).setup().get();
  }

  /**
   * Sets the stored text without opening the edit dialog.
   */
  private void type(int key, String value) {
    ((EditTextPreference) act.findPreference(ctx.getString(key))).setText(value);
  }

  private void checkPassword() {
    Preference check = act.findPreference(ctx.getString(R.string.CHECK_PASSWORD));
    // Calls the click listener directly, as a tap on the check-password entry would.
    check.getOnPreferenceClickListener().onPreferenceClick(check);
  }

  @Test
  public void aCompanyChangeChecksTheDomain() {
    open();
    type(R.string.login_company_key, "onbekend");
    waitFor(() -> ctx.getString(R.string.DOMAIN_NOK).equals(ShadowToast.getTextOfLatestToast()), 10000);
    // Cleared so that the following known and empty company values can be counted from zero
    // toasts.
    ShadowToast.reset();
    type(R.string.login_company_key, COMPANY);
    idle(1000);
    type(R.string.login_company_key, "");
    idle(1000);
    assertEquals(0, ShadowToast.shownToastCount()); // bekend, en leeg (geen controle)
  }

  @Test
  public void theRightPasswordIsAccepted() {
    open();
    checkPassword();
    waitFor(() -> ctx.getString(R.string.PASSWORD_OK).equals(ShadowToast.getTextOfLatestToast()), 10000);
    assertTrue(act.isFinishing());
  }

  @Test
  public void aWrongPasswordIsReported() {
    open();
    type(R.string.login_password_key, "fout");
    checkPassword();
    // The check shows a progress dialog first; the result dialog then replaces it as the latest
    // dialog.
    waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
    // The message joins PASSWORD_NOK with the server's own text after a colon.
    assertEquals(ctx.getString(R.string.PASSWORD_NOK) + ": Onjuiste gebruikersnaam of wachtwoord",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void anAccountSwitchDeletesTheProjects() {
    downloadAll();
    open();
    type(R.string.login_user_key, "veldwerker");
    type(R.string.login_password_key, "velden");
    // Leaving after a change of user asks for confirmation first.
    act.onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(ctx.getString(R.string.ZEKER_PROD_SWITCH1), shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    assertTrue(act.isFinishing());
    // After confirming, the account is marked as changed and the downloaded projects are gone.
    assertTrue(new Settings(ctx).isAccountChanged());
    ProjectsDB projects = new ProjectsDB(ctx).open();
    assertEquals(0, projects.count());
    projects.close();
  }
}
