/*
 * Offers one file, named in the "filename" extra, for viewing, mailing or uploading to Google
 * Drive. The Drive path runs through startSaveToDrive, which may first detour through a permission
 * dialog and request, or through a Google sign-in. Both the permission result and a successful
 * sign-in call startSaveToDrive again. Once signed in, it hands the file to DriveServiceHelper and
 * starts a thread that polls the static isUploading flag, then posts a result toast and, two
 * seconds later, closes the screen. The wait panel shown at the start is hidden on a denied
 * permission, a failed sign-in or an exception.
 */
package nl.selriro.wrnpro.activities;

import android.Manifest;
import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.DialogReturner;
import nl.selriro.wrnpro.DriveServiceHelper;
import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.PbWaitInterface;
import nl.selriro.wrnpro.R;

public class ExportFileActivity extends BasicActivity  implements DialogReturner, PbWaitInterface {
	private File filelocation;
	/**
	 * MIME type for the view intent, taken from the "action" extra; may be null.
	 */
	private String openAction;
	private static final int GOOGLE_SIGN_IN = 999;
	public static final int REQUEST_AUTHORIZATION = 994;
	private static final int NO_ACCOUNT_PERMISSION = 998;
	private static final int ACCOUNT_PERMISSION = 997;
	private static final int FINISH = 996;
	private static final int FINISH_MESSAGE = 995;
	/**
	 * Public and static, so they outlive this instance and can be changed from other classes. The
	 * wait thread loops while isUploading is true, and onBackPressed refuses to leave.
	 */
	public static boolean isUploading = false;
	/**
	 * Reset before each upload; read by the FINISH_MESSAGE toast to choose between failure and
	 * success text.
	 */
	public static boolean uploadFailed = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.export_file);
        hideWait();

        // Without extras or without a filename there is nothing to export, so the screen closes at
        // once.
        if (bundle != null) {
        	String filename = bundle.getString("filename");
        	if (filename!=null) {
        		filelocation = new File(filename);
        		openAction = bundle.getString("action");
            	int options = bundle.getInt("options");
            	// options is a bit mask: 4 shows the view row, 1 the mail row, 2 the save row. For
            	// example, 5 shows view and mail and hides save. A missing extra reads as 0, which
            	// hides all three.
            	findViewById(R.id.trShow).setVisibility((options&4)==0?View.GONE:View.VISIBLE);
            	findViewById(R.id.trMail).setVisibility((options&1)==0?View.GONE:View.VISIBLE);
            	findViewById(R.id.trSave).setVisibility((options&2)==0?View.GONE:View.VISIBLE);
            	setTitle(filelocation.getName());
        	} else {
        		finish();
        	}
        } else {
        	finish();
        }
    }
	
	public void onClick(View v) {
		if (v.getId() == R.id.ibShow) {
			Uri uri = F.uriFromFile(ctx, filelocation);
			
			Intent i = new Intent(Intent.ACTION_VIEW); 
			// Without a type, the intent carries no data or type at all; if no app handles it, the
			// toast below is shown.
			if (openAction!=null) {
				if (openAction.length()>0) {
					i.setDataAndType(uri, openAction); 
				}
			}
			try { 
				startActivity(i);
			} catch (Exception e) {
				ToastCompat.makeText(ctx, getString(R.string.NO_KML_VIEWER), Toast.LENGTH_SHORT).show();
			}
		}
		
		if (v.getId() == R.id.ibMail) {
			Uri uri = F.uriFromFile(ctx, filelocation);
					
			Intent i = new Intent(Intent.ACTION_SEND);
			// message/rfc822 is the usual type for offering mail apps. The file goes as
			// EXTRA_STREAM, with its name as the subject.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{settings.getEmailAdress()});
			i.putExtra(Intent.EXTRA_STREAM, uri);
			i.putExtra(Intent.EXTRA_SUBJECT, filelocation.getName());
			startActivity(Intent.createChooser(i, getString(R.string.SEND_EMAIL_WITH)));
           
		}
		if (v.getId() == R.id.ibSave) {
			startSaveToDrive();
		}
	}
	
	/**
	 * Re-entered after a successful permission request or sign-in, so each call repeats every
	 * check from scratch.
	 */
	private void startSaveToDrive() {
		showWait();
		try {
			//Check Permission
			if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.GET_ACCOUNTS)
					!=PackageManager.PERMISSION_GRANTED){
				F.confirmDialog(this, NO_ACCOUNT_PERMISSION, R.drawable.question, R.string.QUESTION
						, getString(R.string.PERMISSION_EXPLAIN_ACCOUNTS));
			} else {

				GoogleSignInAccount mAccount = GoogleSignIn.getLastSignedInAccount(this);
				// An absent or expired account first goes through the sign-in screen; the result
				// arrives in onActivityResult under GOOGLE_SIGN_IN.
				if (mAccount == null || mAccount.isExpired()) {
					GoogleSignInOptions signInOptions =
			                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			                        .requestEmail()
			                        .build();
					GoogleSignInClient mSignInClient = GoogleSignIn.getClient(this, signInOptions);
					Intent signInIntent = mSignInClient.getSignInIntent();
			        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
				} else {
					ToastCompat.makeText(this, getString(R.string.SIGNIN_AS)+": "+mAccount.getDisplayName(), Toast.LENGTH_SHORT).show();
					// The credential is limited to the DRIVE_FILE scope and bound to the signed-in
					// account before the Drive client is built with the root URL from settings.
					GoogleAccountCredential credential =
					          GoogleAccountCredential.usingOAuth2(getApplication().getApplicationContext(),
									  Collections.singleton(DriveScopes.DRIVE_FILE));
					Account selectedAccount = mAccount.getAccount();
					if (selectedAccount == null) {
						F.debugLog(ctx, "account is null", true);
						ToastCompat.makeText(this, getString(R.string.SIGNIN_FAILED), Toast.LENGTH_SHORT).show();
					} else {
					
					   credential.setSelectedAccount(selectedAccount);
					   F.debugLog(ctx, "selectedAccount: "+selectedAccount.name, true);
					   Drive googleDriveService =
					            new Drive.Builder(
					                    AndroidHttp.newCompatibleTransport(),
					                    new GsonFactory(), credential)
					                    .setApplicationName("WrnPro")
					                    .setRootUrl(settings.getDriveUrl())
					                    .build();
					    DriveServiceHelper mDriveServiceHelper = new DriveServiceHelper(ctx,
					            googleDriveService);
					    // Both flags are set before createFile so that the wait thread started
					    // just after sees the upload as running.
					    isUploading = true;
					    uploadFailed = false;
					    F.debugLog(ctx, "uploading: "+filelocation.getAbsolutePath(), true);
					    mDriveServiceHelper
				                .createFile(filelocation.getAbsolutePath());
					    waitForUpload();
					}
				}
			}
			
		} catch (Exception e) {
			// An exception only hides the wait panel and is logged; the screen stays open.
			hideWait();
			F.debugLog(ctx, "startSaveToDrive: "+e.toString(), true);
		}
		
	}

	@Override
	public void onConfirmDialog(int requestCode, int resultCode) {
		// A positive answer asks the system for GET_ACCOUNTS; a refusal hides the wait panel and
		// explains that the permission was denied.
		if (requestCode==NO_ACCOUNT_PERMISSION) {
			if (resultCode==DialogInterface.BUTTON_POSITIVE) {
				askPermissions();
			} else {
				hideWait();
				F.infoDialog(this, getString(R.string.ERROR), getString(R.string.PERMISSION_DENIED_ACCOUNTS));
			}
			return;
		}
	}
	private void askPermissions(){
		ActivityCompat.requestPermissions(
				this,
				new String[]{Manifest.permission.GET_ACCOUNTS},
				ACCOUNT_PERMISSION
		);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		if (requestCode == ACCOUNT_PERMISSION) {
			boolean permissionGranted = true;
			// Granted only if every result is granted; the loop stops at the first denial. An
			// empty result array, as when the request is interrupted, leaves it true, and
			// startSaveToDrive then checks the permission again.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permissionGranted = true;
				} else {
					permissionGranted = false;
					break;
				}
			}
			if (!permissionGranted) {
				hideWait();
				F.infoDialog(this, getString(R.string.ERROR), getString(R.string.PERMISSION_DENIED_ACCOUNTS));
			} else {
				startSaveToDrive();
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
		// Only GOOGLE_SIGN_IN results are read from resultData; ACCOUNT_PERMISSION just retries
		// the export.
		switch (requestCode) {
		case ACCOUNT_PERMISSION:
			startSaveToDrive();
			break;
		case GOOGLE_SIGN_IN:
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(resultData);
			handleSignInResult(task);
			break;
	    }

	}
	
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
	    try {
	        // getResult throws ApiException when sign-in failed, and its status code is shown in
	        // the toast.
	        completedTask.getResult(ApiException.class);
	        ToastCompat.makeText(this, getString(R.string.SIGNIN_SUCCES), Toast.LENGTH_SHORT).show();
			startSaveToDrive();
	    } catch (ApiException e) {
	        hideWait();
	        F.debugLog(ctx, "signInResult:failed code=" + e.toString(), true);
	        ToastCompat.makeText(this, getString(R.string.SIGNIN_FAILED)+": "+e.getStatusCode(), Toast.LENGTH_SHORT).show();
	        
	    }
	}

	private final Runnable waitForUploadThread = new Runnable() {
		@Override
		public void run() {
			// Polls once a second until isUploading turns false. It then posts the result toast
			// and waits two seconds so the toast is seen before FINISH closes the screen.
			while (isUploading) {
				F.wait(1000);
			}
			handler.sendEmptyMessage(FINISH_MESSAGE);
			F.wait(2000);
			handler.sendEmptyMessage(FINISH);
		}		
	};

	private void waitForUpload() {
		Thread waitThread = new Thread(waitForUploadThread);
		waitThread.start();
	}

	/**
	 * Created on the UI thread, so the toast and finish requested by the wait thread run there.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH_MESSAGE:
				ToastCompat.makeText(ctx, uploadFailed ? R.string.UPLOAD_FAILED : R.string.FILES_ARE_ON_DRIVE, Toast.LENGTH_SHORT).show();
				break;
			case FINISH:
				finish();
				break;
			}
		}
	};
	
	@Override
	public void showWait() {
		findViewById(R.id.llWait).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void hideWait() {
		findViewById(R.id.llWait).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Leaving is refused while an upload runs; because the flag is static, it reflects an
		// upload started by any instance of this class.
		if (isUploading) {
			ToastCompat.makeText(ctx, R.string.WAIT_FOR_EXPORT, Toast.LENGTH_SHORT).show();
		} else {
			finish();
		}
	}
}
