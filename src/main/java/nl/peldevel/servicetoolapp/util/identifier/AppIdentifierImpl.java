/*
 * Supplies an app identifier token read from the system's ANDROID_ID secure setting through the
 * context's content resolver.
 */
package nl.peldevel.servicetoolapp.util.identifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

public class AppIdentifierImpl implements AppIdentifier {
	
	private final Context m_context;
	
	public AppIdentifierImpl(Context context) {
		m_context = context;
	}

	/**
	 * The lint annotation suppresses the warning about reading a hardware identifier.
	 */
	@SuppressLint("HardwareIds")
    @Override
	public String getAppIdentifierToken() {
		return Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

}
