/*
 * Runs when a() is called. It reads the current instance token, stores it under "regId" in the
 * private PREFS_NAME preferences and logs it. It then sends ACTION_REGISTRATION_COMPLETE with the
 * token as a "token" extra through r, where MainActivity's receiver listens for that action.
 */
package co.quadano.shellnetapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.d.r;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

	@Override
	public void a() {
		super.a();

		String refreshedToken = FirebaseInstanceId.a().e();
		saveRegistrationId(refreshedToken);
		logRegistration(refreshedToken);
		Intent registrationComplete = new Intent(AppConstants.ACTION_REGISTRATION_COMPLETE);
		registrationComplete.putExtra("token", refreshedToken);
		r.a(this).a(registrationComplete);
	}

	private void saveRegistrationId(String regId) {
		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				AppConstants.PREFS_NAME, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("regId", regId);
		// commit writes synchronously, so the token is already stored before the broadcast that
		// leads MainActivity to read it back.
		editor.commit();
	}

	private void logRegistration(String token) {
		Log.e(TAG, "sendRegistrationToServer: " + token);
	}
}
