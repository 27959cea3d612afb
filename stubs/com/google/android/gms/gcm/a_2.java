// Stand-in for Google Play services' GoogleCloudMessaging (obfuscated as gcm.a_2; a(Context) is
// getInstance, a(String) is register): registering gives a registration id generated on the device
// and kept per sender id, so the same install always gets the same id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class a_2 {

	private final Context context;

	private a_2(Context context) {
		this.context = context;
	}

	/** getInstance(Context) */
	public static a_2 a(Context context) {
		return new a_2(context.getApplicationContext());
	}

	/** register(senderId): the registration id. */
	public String a(String senderId) {
		SharedPreferences prefs = context.getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
		String id = prefs.getString(senderId, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(senderId, id).apply();
		}
		return id;
	}
}
