/*
 * Keeps downloaded content fresh by asking the content manager to update when a Wi-Fi connection
 * appears, roughly once a day unless an update is forced. The constructor registers the object for
 * Wi-Fi and connectivity broadcasts and for content and login events. onReceive looks for a
 * connected Wi-Fi network and runs updateIfRequired two seconds later on a background thread. All
 * methods share one private preferences file holding a last-updated timestamp and a force-update
 * flag: a successful update stamps the time and clears the flag, and a failed login-triggered
 * update sets the flag.
 */
package nl.peldevel.servicetoolapp.business.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.util.log.Logger;

public class UpdateChecker extends BroadcastReceiver implements BrandDevicesUpdateListener, UserLoginListener {
    private static final String LOG_TAG = "UpdateChecker";
    /**
     * Keys and file name of the preferences that keep update state between app runs; LAST_UPDATED
     * holds a timestamp in the yyyy-MM-dd'T'HH:mm:ssZ pattern.
     */
    private static final String LAST_UPDATED = "last.updated";
    private static final String FORCE_UPDATE = "force.update";
    private static final String LAST_UPDATED_PREFERENCES = "last.updated.preferences";

    private final ContentManager m_contentManager;
    private final Context m_context;
    private final Logger m_logger;

    public UpdateChecker(ContentManager contentManager, UserLevelController userLevelController,
                         Context context, Logger logger) {
        m_contentManager = contentManager;
        m_contentManager.setBrandDevicesUpdateListener(this);
        userLevelController.setUserLoginListener(this);

        m_context = context;
        m_logger = logger;

        // Both Wi-Fi-specific and general connectivity actions are listened to, so any change in
        // network state triggers a fresh check in onReceive.
        IntentFilter connectionTypeFilter = new IntentFilter();
        connectionTypeFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        connectionTypeFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connectionTypeFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        connectionTypeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Registered after m_logger and m_context are set, because onReceive and updateIfRequired
        // use both.
        context.registerReceiver(this, connectionTypeFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        m_logger.infoLog(LOG_TAG, "Checking for internet connection");

        boolean connectionSucceeded = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On Android 6.0 and later, the first Wi-Fi network that is connected or connecting is
        // also bound to the whole process, so later sockets from this app go over Wi-Fi; older
        // versions only check that such a network exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting()) {
                    connectionSucceeded = true;
                    connectivityManager.bindProcessToNetwork(network);
                    break;
                }
            }

        } else {
            NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo networkInfo : networks) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting()) {
                    connectionSucceeded = true;
                    break;
                }

            }
        }

        if (connectionSucceeded) {
            m_logger.infoLog(LOG_TAG, "Connected wifi found");

            // Each broadcast gets its own single-thread executor. Calling shutdown at once still
            // lets the already scheduled task run by default. Because checks from several
            // broadcasts can overlap, updateIfRequired is synchronized.
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    updateIfRequired();
                }
            }, 2, TimeUnit.SECONDS);
            executor.shutdown();
        }
    }

    public synchronized void updateIfRequired() {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(LAST_UPDATED_PREFERENCES, Context.MODE_PRIVATE);

        boolean needsUpdate = sharedPreferences.getBoolean(FORCE_UPDATE, false);
        // A missing timestamp falls back to a fixed placeholder, which also tells the content
        // manager that its first update is still needed.
        String lastUpdated = sharedPreferences.getString(LAST_UPDATED, "0000-00-00T00:00:00+0000");

        if(lastUpdated.equals("0000-00-00T00:00:00+0000")){
            m_contentManager.setInitialUpdatedNeeded(true);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date lastUpdatedDate;

        // A parse failure or null date ends the check without updating, so every writer of
        // LAST_UPDATED must use this exact pattern.
        try {
            lastUpdatedDate = simpleDateFormat.parse(lastUpdated);
        } catch (ParseException e) {
            m_logger.errorLog(LOG_TAG, "ParseException on checkUpdateTime", e);
            return;
        }

        if (lastUpdatedDate == null) {
            m_logger.errorLog(LOG_TAG, "Last updated date is null on checkUpdateTime");
            return;
        }

        long MILISECS_PER_DAY = 86400000L;


        // Milliseconds since the last recorded update; a stamp 25 hours old gives 90,000,000,
        // which is above the 86,400,000 of one day, so an update is attempted.
        long timeSinceLast = Calendar.getInstance().getTime().getTime() - lastUpdatedDate.getTime();
        m_logger.infoLog(LOG_TAG, "Update required? " + needsUpdate + " last time since? " + timeSinceLast);

        // Short-circuit evaluation means updateContent runs only when content is stale or forced.
        // Only a true result stamps the time and clears the flag; a false result leaves both
        // unchanged, so the next broadcast tries again.
        if ((timeSinceLast > MILISECS_PER_DAY || needsUpdate) && m_contentManager.updateContent()) {
            registerUpdatePerformed();
        }
    }

    /**
     * Stamping the time here postpones the daily update by a day but leaves the force-update flag
     * untouched.
     */
    @Override
    public void brandDevicesConfigurationUpdated() {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(LAST_UPDATED_PREFERENCES, Context.MODE_PRIVATE);

        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String dateString = simpleDateFormat.format(now);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LAST_UPDATED, dateString);
        editor.commit();
    }

    /**
     * Either login outcome tries an immediate update; if that fails, the force flag makes the next
     * Wi-Fi check update even when the last update is recent.
     */
    @Override
    public void loginSucceeded() {
        if (m_contentManager.updateContent()) {
            registerUpdatePerformed();
        } else {
            registerUpdateRequired();
        }
    }

    /**
     * Handled the same way as loginSucceeded.
     */
    @Override
    public void loginFailed() {
        if (m_contentManager.updateContent()) {
            registerUpdatePerformed();
        } else {
            registerUpdateRequired();
        }
    }

    private void registerUpdatePerformed() {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(LAST_UPDATED_PREFERENCES, Context.MODE_PRIVATE);

        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String dateString = simpleDateFormat.format(now);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LAST_UPDATED, dateString);
        editor.putBoolean(FORCE_UPDATE, false);
        editor.commit();
    }

    private void registerUpdateRequired() {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(LAST_UPDATED_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(FORCE_UPDATE, true);
        editor.commit();
    }
}
