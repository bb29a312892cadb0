/*
 * Maps one typed password to an access level, a debug log level, a backend environment or report
 * mode. It hashes the input with SHA-256 and compares the hex digest against digests from branding
 * and against built-in constants. The four state fields are restored from SharedPreferences at
 * construction when a context is given. They are written back after each handled entry. Each
 * change is pushed to the registered listener lists, and getters expose the current values, with
 * the user level adjusted on one platform.
 */
package nl.peldevel.servicetoolapp.business.controller.userlevel;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;

public class UserLevelController {
    /**
     * Each constant is a lowercase 64-character SHA-256 hex digest, the same form SHA256 returns,
     * so input is only ever matched digest to digest.
     */
    private static final String LOG_LEVEL_0 = "59608039d98e0cdba505182f59d1b3f1ba10525910db49134ddfea0992af08b4";
    private static final String LOG_LEVEL_1 = "9c90fa2c8e01cc7a82bb45291fa6eec95783cc1b5e1d19c36e35967f2d2e9a07";
    private static final String LOG_LEVEL_2 = "07d114f1be3d738bc6c610d1e53ef2621d232b8d60f85af7694e1d91a1db47a0";
    private static final String LOG_LEVEL_3 = "8579d490d6372d50dc1d81015d826ee481eb2ffc0ff5854795d1c2adb2dcdf67";
    private static final String LOG_LEVEL_4 = "1286ef0e8556dd1c85b850db6891b53d8564003585285f2ac4aafe7e0af69f0f";
    private static final String CRASH = "cdb2e0d0f873ce5326e87cf7dec48de8da3043cfc950a7eba05a059150e873f5";

    /**
     * Matching this digest turns report mode on and also forces log level 4 in the same branch.
     */
    private static final String REPORT_FUNCTIONALITY = "0b8e9e995d8d77f1e4770f0f79665aee6f3f70247b3735422daba73df4c3096f";

    /**
     * The Sitecore digests are compared directly in newUserLevelPassword, while the non-Sitecore
     * ones below are first copied into instance fields.
     */
    private static final String SITECORE_PROD_ENV_TEST_DATA = "dddbb97dc5f6370baa56cba1f66997d1078f0e68f3471561161d9efd1558b28c";
    private static final String SITECORE_PROD_ENV_PROD_DATA = "4b11935ee52172eab55152d174885cf78d730c66d5b913d71aa64c5eb1a3431a";
    private static final String SITECORE_ACC_ENV_TEST_DATA = "a6216344be058d3b9ec97dca6bbd7ab0a6fdca4b7be350f83193421c2bd1a247";
    private static final String SITECORE_ACC_ENV_PROD_DATA = "eeb9ced09747deddd2322e524376e556069fc09696e320fc47fc59ad1ff8873e";


    private static final String PROD_ENV_TEST_DATA = "692c68e9aac6642e08b3290ad5fd47ea4db9bbbee872ef2b3f2aecac726a5cbc";
    private static final String PROD_ENV_PROD_DATA = "80e8689c4af46a83f2608ed21a2c5e3e807e5cd41a9d5444facc57e88f721134";
    private static final String ACC_ENV_TEST_DATA = "cd6e1a9b84878e47e1e460295a678a74b2300092825d1cba426c2e0fc701a0e7";
    private static final String ACC_ENV_PROD_DATA = "06ff2dfdb71c62213323dd133b13745166f1746cd0f76bf8a884f9acb5defbde";

    /**
     * The identifier is the value persisted under ENVIRONMENT and matched again on restore, so
     * renaming one makes earlier saved choices fall back to no match. Sitecore entries have a null
     * client identity and share one URL per production or acceptance pair, so only the identifier
     * tells them apart.
     */
    public enum Environment {
        PRODUCTION_PRODUCTION("PsPd", "https://www.prod.service-portal.example", "www.prod.service-portal.example.p12", false),
        PRODUCTION_TEST("PsTd", "https://www.t.prod.service-portal.example", "www.t.prod.service-portal.example.p12", false),
        ACCEPTANCE_PRODUCTION("AsPd", "https://www.acc.service-portal.example", "www.acc.service-portal.example.p12", false),
        ACCEPTANCE_TEST("AsTd", "https://www.t.acc.service-portal.example", "www.t.acc.service-portal.example.p12", false),
        SITECORE_PRODUCTION_PRODUCTION("Sitecore_PsPd", "https://api-prod.service-portal.example/servicetool", null, true),
        SITECORE_PRODUCTION_TEST("Sitecore_PsTd", "https://api-prod.service-portal.example/servicetool", null, true),
        SITECORE_ACCEPTANCE_PRODUCTION("Sitecore_AsPd", "https://api-acc.service-portal.example/servicetool", null, true),
        SITECORE_ACCEPTANCE_TEST("Sitecore_AsTd", "https://api-acc.service-portal.example/servicetool", null, true);

        private final String identifier;
        private final String url;
        private final String clientIdentity;
        private final boolean siteCore;

        Environment(String identifier, String url, String clientIdentity, boolean siteCore) {
            this.identifier = identifier;
            this.url = url;
            this.clientIdentity = clientIdentity;
            this.siteCore = siteCore;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getUrl() {
            return url;
        }

        public String getClientIdentity() {
            return clientIdentity;
        }

        public boolean isSiteCore() {
            return this.siteCore;
        }
    }

    /**
     * The numeric level is what MainApplication.setLogLevel and LogLevelListener receive, and what
     * gets persisted under DEBUG_LEVEL.
     */
    public enum DebugLevel {
        LOG_LEVEL_0(0),
        LOG_LEVEL_1(1),
        LOG_LEVEL_2(2),
        LOG_LEVEL_3(3),
        LOG_LEVEL_4(4);

        private final int debugLevel;

        DebugLevel(int debugLevel) {
            this.debugLevel = debugLevel;
        }

        public int getDebugLevel() {
            return this.debugLevel;
        }
    }

    /**
     * Levels are ordered by value. A password login only grants a level whose value is at least
     * the branding default, so a higher default makes lower passwords fail.
     */
    public enum UserLevel
    {
        USER(0),
        SERVICE(1),
        EXPERT(2),
        MANUFACTURER(3),
        DEVELOPER(4);

        private final int value;
        /**
         * Filled once by the static block below, keyed by value, so valueOf(int) finds a constant
         * without scanning.
         */
        private static Map<Integer, UserLevel> map = new HashMap<Integer, UserLevel>();

        static {
            for (UserLevel userLevel : UserLevel.values()) {
                map.put(userLevel.value, userLevel);
            }
        }
        private UserLevel(final int value) {
            this.value = value;
        }

        /**
         * This overload sits beside the generated valueOf(String) and returns null, not an
         * exception, for any value outside 0 to 4.
         */
        public static UserLevel valueOf(int userLevelValue) {
            return map.get(userLevelValue);
        }

        public static UserLevel getByGroupId(String groupId)
        {
            try
            {
                // Group ids are one-based, so "3" becomes 2, which is EXPERT. A null or
                // non-numeric id lands in the catch, and an out-of-range id gives USER.
                int groupIdValue = Integer.valueOf(groupId) - 1;

                return map.containsKey(groupIdValue) ? map.get(groupIdValue) : USER;
            }
            catch (Exception e)
            {
                return USER;
            }
        }

        public int getValue() {
            return this.value;
        }
    }

    private final Context m_context;

    private static final String DEVELOPER = "developer";
    private static final String MANUFACTURER = "manufacturer";
    private static final String EXPERT = "expert";
    private static final String SERVICE = "service";
    private static final String ENVIRONMENT = "environment";
    private static final String DEFAULT_ACCESS_LEVEL = "default.access.level";

    /**
     * These are hex digests taken from branding, compared against SHA256 of the typed input, and
     * the developer digest is matched only after the month prefix is stripped.
     */
    private final String m_serviceLevelPassword;
    private final String m_expertLevelPassword;
    private final String m_manufacturerLevelPassword;
    private final String m_developerLevelPassword;

    /**
     * This is the minimum level a password may grant and the level restored on a failed entry. It
     * is parsed in the constructor, so a missing or non-numeric property throws there.
     */
    private final int m_defaultAccessLevel;

    private final String m_productionEnvironmentAndDataPassword;
    private final String m_productionEnvironmentTestDataPassword;
    private final String m_acceptanceEnvironmentProductionDataPassword;
    private final String m_acceptanceEnvironmentTestDataPassword;

    private final List<UserLoginListener> m_loginListeners = new ArrayList<>();
    private final List<LogLevelListener> m_logLogLevelListeners = new ArrayList<>();
    private final List<ReportModeListener> m_reportModeListeners = new ArrayList<>();
    private final List<EnvironmentChangedListener> m_environmentChangedListeners = new ArrayList<>();

    /**
     * These stay null until restoreConfiguration assigns them, and they remain null when the
     * controller is built without a context.
     */
    private UserLevel m_currentUserLevel = null;
    private Environment m_currentEnvironment = null;
    private DebugLevel m_currentDebugLevel = null;
    /**
     * Persisted as 1 or 0 under the REPORT_MODE key.
     */
    private boolean m_reportMode = false;

    public UserLevelController(Context context, final BrandingParser p_brandingParser) {
        this.m_context = context;
        this.m_serviceLevelPassword = p_brandingParser.getPassword(SERVICE);
        this.m_expertLevelPassword = p_brandingParser.getPassword(EXPERT);
        this.m_manufacturerLevelPassword = p_brandingParser.getPassword(MANUFACTURER);
        this.m_developerLevelPassword = p_brandingParser.getPassword(DEVELOPER);

        this.m_defaultAccessLevel = Integer.valueOf(p_brandingParser.getProperty(DEFAULT_ACCESS_LEVEL));

        this.m_productionEnvironmentAndDataPassword = PROD_ENV_PROD_DATA;
        this.m_productionEnvironmentTestDataPassword = PROD_ENV_TEST_DATA;
        this.m_acceptanceEnvironmentProductionDataPassword = ACC_ENV_PROD_DATA;
        this.m_acceptanceEnvironmentTestDataPassword = ACC_ENV_TEST_DATA;

        // With a null context nothing is read back and the fields keep their initial values.
        if (context != null) {
            restoreConfiguration();
        }
    }

    /**
     * The input is hashed once and the digest is tested in fixed order: log levels, gated access
     * levels, environments, report mode, crash. The first match wins, and otherwise the
     * month-prefixed developer check runs. Every outcome except the crash ends in
     * storeConfiguration, so the new state survives a restart.
     */
    public void newUserLevelPassword(final String p_level) {
        try {
            final String hashedPassword = SHA256(p_level);

            if (LOG_LEVEL_0.equals(hashedPassword)) {
                m_currentDebugLevel = DebugLevel.LOG_LEVEL_0;
                MainApplication.getMainApplication().setLogLevel(0);
                sendLogLevelChanged(0);
            } else if (LOG_LEVEL_1.equals(hashedPassword)) {
                m_currentDebugLevel = DebugLevel.LOG_LEVEL_1;
                MainApplication.getMainApplication().setLogLevel(1);
                sendLogLevelChanged(1);
            } else if (LOG_LEVEL_2.equals(hashedPassword)) {
                m_currentDebugLevel = DebugLevel.LOG_LEVEL_2;
                MainApplication.getMainApplication().setLogLevel(2);
                sendLogLevelChanged(2);
            } else if (LOG_LEVEL_3.equals(hashedPassword)) {
                m_currentDebugLevel = DebugLevel.LOG_LEVEL_3;
                MainApplication.getMainApplication().setLogLevel(3);
                sendLogLevelChanged(3);
            } else if (LOG_LEVEL_4.equals(hashedPassword)) {
                m_currentDebugLevel = DebugLevel.LOG_LEVEL_4;
                MainApplication.getMainApplication().setLogLevel(4);
                sendLogLevelChanged(4);
            } else if (hashedPassword.equals(m_serviceLevelPassword) && UserLevel.SERVICE.getValue() >= m_defaultAccessLevel) {
                m_currentUserLevel = UserLevel.SERVICE;
                sendLoginSucceeded(false);
            } else if (hashedPassword.equals(m_expertLevelPassword) && UserLevel.EXPERT.getValue() >= m_defaultAccessLevel) {
                m_currentUserLevel = UserLevel.EXPERT;
                sendLoginSucceeded(false);
            } else if (hashedPassword.equals(m_manufacturerLevelPassword) && UserLevel.MANUFACTURER.getValue() >= m_defaultAccessLevel) {
                m_currentUserLevel = UserLevel.MANUFACTURER;
                sendLoginSucceeded(false);
            } else if (hashedPassword.equals(m_productionEnvironmentAndDataPassword)) {
                m_currentEnvironment = Environment.PRODUCTION_PRODUCTION;
                sendLoginSucceeded(true);
            } else if (hashedPassword.equals(m_productionEnvironmentTestDataPassword)) {
                m_currentEnvironment = Environment.PRODUCTION_TEST;
                sendLoginSucceeded(true);
            } else if (hashedPassword.equals(m_acceptanceEnvironmentProductionDataPassword)) {
                m_currentEnvironment = Environment.ACCEPTANCE_PRODUCTION;
                sendLoginSucceeded(true);
            } else if (hashedPassword.equals(m_acceptanceEnvironmentTestDataPassword)) {
                m_currentEnvironment = Environment.ACCEPTANCE_TEST;
                sendLoginSucceeded(true);
            } else if (hashedPassword.equals(SITECORE_PROD_ENV_PROD_DATA)) {
                m_currentEnvironment = Environment.SITECORE_PRODUCTION_PRODUCTION;
                sendLoginSucceeded(true);
            } else if (hashedPassword.equals(SITECORE_PROD_ENV_TEST_DATA)) {
                m_currentEnvironment = Environment.SITECORE_PRODUCTION_TEST;
                sendLoginSucceeded(true);
            } else if (hashedPassword.equals(SITECORE_ACC_ENV_PROD_DATA)) {
                m_currentEnvironment = Environment.SITECORE_ACCEPTANCE_PRODUCTION;
                sendLoginSucceeded(true);
            } else if (hashedPassword.equals(SITECORE_ACC_ENV_TEST_DATA)) {
                m_currentEnvironment = Environment.SITECORE_ACCEPTANCE_TEST;
                sendLoginSucceeded(true);
            } else if (hashedPassword.equals(REPORT_FUNCTIONALITY)) {
                m_currentDebugLevel = DebugLevel.LOG_LEVEL_4;
                MainApplication.getMainApplication().setLogLevel(4);
                m_reportMode = true;
                sendReportModeChanged(true);
            } else if (hashedPassword.equals(CRASH)) {
                // Only the two checked digest exceptions are caught below, so this escapes the
                // method and storeConfiguration is not reached.
                throw new RuntimeException("Test Crash");
            } else {
                // Longer input is split. The first six characters must equal the current year and
                // month as yyyyMM, and the rest must hash to the developer digest. A
                // nine-character input gives a six-character header and three hashed characters.
                if (p_level.length() > 6) {
                    //If AccessLevel is not found and password is long enough then try to match a developer level password prefixed with the current month

                    final Calendar calendar = Calendar.getInstance();
                    final String currentMonth = new SimpleDateFormat("yyyyMM").format(calendar.getTime());
                    final String dateHeader = p_level.substring(0, 6);
                    final String inputPassword = SHA256(p_level.substring(6));

                    if (dateHeader.equals(currentMonth) && inputPassword.equals(m_developerLevelPassword)) {
                        m_currentUserLevel = UserLevel.DEVELOPER;
                        sendLoginSucceeded(false);
                    } else {
                        // A failed long input resets the level to the default but keeps report
                        // mode, while the short-input branch below also clears it. Either way the
                        // level is null if the default lies outside 0 to 4.
                        m_currentUserLevel = UserLevel.valueOf(m_defaultAccessLevel);
                        sendLoginFailed();
                    }
                } else {
                    m_currentUserLevel = UserLevel.valueOf(m_defaultAccessLevel);
                    m_reportMode = false;
                    sendLoginFailed();
                }
            }

            // Persists all four fields, including the ones this call did not change.
            storeConfiguration();
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Ignore
        }
    }

    /**
     * Listeners run in registration order on the caller's thread. A callback must not add or
     * remove listeners, because the ArrayList iterator then throws
     * ConcurrentModificationException.
     */
    private void sendLogLevelChanged(int p_logLevel) {
        for (final LogLevelListener logLevelChangedListener : m_logLogLevelListeners) {
            logLevelChangedListener.onLogLevelChanged(p_logLevel);
        }
    }

    private void sendReportModeChanged(boolean p_enabled) {
        for (final ReportModeListener reportModeChangedListener : m_reportModeListeners) {
            reportModeChangedListener.onReportModeChanged(p_enabled);
        }
    }

    /**
     * For an environment change, environment listeners are all notified first and login listeners
     * second.
     */
    private void sendLoginSucceeded(boolean p_isEnvironmentChange) {
        if(p_isEnvironmentChange){
            for (final EnvironmentChangedListener environmentChangedListener : m_environmentChangedListeners) {
                environmentChangedListener.environmentChanged();
            }
        }

        for (final UserLoginListener userLoginListener : m_loginListeners) {
            userLoginListener.loginSucceeded();
        }
    }

    private void sendLoginFailed() {
        for (final UserLoginListener userLoginListener : m_loginListeners) {
            userLoginListener.loginFailed();
        }
    }

    /**
     * On the BDR platform a SERVICE level is reported as EXPERT. The field itself stays SERVICE,
     * so it is stored and restored as SERVICE.
     */
    public UserLevel getCurrentUserLevel() {
        UserLevel userLevel = m_currentUserLevel;

        if (MainApplication.getMainApplication().getAppModeController().isBDRPlatform() && userLevel == UserLevel.SERVICE) {
            userLevel = UserLevel.EXPERT;
        }

        return userLevel;
    }

    /**
     * Returns null when the branding default is outside 0 to 4.
     */
    public UserLevel getDefaultAccessLevel() {
        return UserLevel.valueOf(m_defaultAccessLevel);
    }

    public Environment getCurrentEnvironment() {
        return m_currentEnvironment;
    }

    public DebugLevel getCurrentDebugLevel() {
        return m_currentDebugLevel;
    }

    public boolean isReportModeEnabled() { return m_reportMode; }

    /**
     * Each value has a fallback: the branding default for user level, 0 for report mode and debug
     * level, and the PRODUCTION_PRODUCTION identifier for environment. A stored value that matches
     * no constant leaves its field unassigned, because each loop only sets on an exact match.
     */
    private void restoreConfiguration() {
        final SharedPreferences settings = m_context.getSharedPreferences(USER_LEVEL_PREFERENCES, Context.MODE_PRIVATE);

        final int userLevel = settings.getInt(USER_LEVEL, m_defaultAccessLevel);

        for (final UserLevel tmpUserLevel : UserLevel.values()) {
            if (tmpUserLevel.getValue() == userLevel) {
                m_currentUserLevel = tmpUserLevel;
            }
        }

        final int reportMode = settings.getInt(REPORT_MODE, 0);

        // Only the stored value 1 enables report mode; any other number reads as off.
        m_reportMode = (reportMode == 1);

        final int debugLevel = settings.getInt(DEBUG_LEVEL, DebugLevel.LOG_LEVEL_0.getDebugLevel());

        for (final DebugLevel tmpDebugLevel : DebugLevel.values()) {
            if (tmpDebugLevel.getDebugLevel() == debugLevel) {
                m_currentDebugLevel = tmpDebugLevel;
            }
        }

        final String enviromentIdentifier = settings.getString(ENVIRONMENT, Environment.PRODUCTION_PRODUCTION.getIdentifier());

        for (final Environment environment : Environment.values()) {
            if (environment.identifier.equals(enviromentIdentifier)) {
                m_currentEnvironment = environment;
            }
        }
    }

    /**
     * The four fields must be non-null here, since each is dereferenced to get its stored form.
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private void storeConfiguration() {
        final SharedPreferences settings = m_context.getSharedPreferences(USER_LEVEL_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        editor.putInt(USER_LEVEL, m_currentUserLevel.getValue());
        editor.putInt(REPORT_MODE, m_reportMode ? 1 : 0);
        editor.putInt(DEBUG_LEVEL, m_currentDebugLevel.getDebugLevel());
        editor.putString(ENVIRONMENT, m_currentEnvironment.getIdentifier());

        editor.apply();
    }

    /**
     * The same listener can be added twice and is then called twice. Remove drops only its first
     * occurrence.
     */
    public void setUserLoginListener(final UserLoginListener userLoginListener) {
        this.m_loginListeners.add(userLoginListener);
    }

    public void removeUserLoginListener(final UserLoginListener userLoginListener) {
        this.m_loginListeners.remove(userLoginListener);
    }

    public void addLogLevelListener(final LogLevelListener p_logLevelListener) {
        this.m_logLogLevelListeners.add(p_logLevelListener);
    }

    public void removeLogLevelListener(final LogLevelListener p_logLevelListener) {
        this.m_logLogLevelListeners.remove(p_logLevelListener);
    }

    public void setEnvironmentChangedListener(EnvironmentChangedListener p_environmentChangedListener){
        this.m_environmentChangedListeners.add((p_environmentChangedListener));
    }

    public void removeEnvironmentChangedListener(EnvironmentChangedListener p_environmentChangedListener){
        this.m_environmentChangedListeners.remove((p_environmentChangedListener));
    }

    public void addReportModeListener(final ReportModeListener p_reportModeListener) {
        this.m_reportModeListeners.add(p_reportModeListener);
    }

    public void removeReportModeListener(final ReportModeListener p_reportModeListener) {
        this.m_reportModeListeners.remove(p_reportModeListener);
    }

    /**
     * ISO-8859-1 yields one byte per character, so p_key.length() matches the byte count and the
     * whole string is digested. Characters outside that charset are replaced before hashing.
     */
    private String SHA256(String p_key) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

        messageDigest.update(p_key.getBytes("iso-8859-1"), 0, p_key.length());

        return convertToHex(messageDigest.digest());
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so a 32-byte digest gives 64
     * characters. For example, byte 0xA7 gives high nibble 10, written as 'a', and low nibble 7,
     * written as '7'.
     */
    private String convertToHex(final byte[] p_data) {
        final StringBuilder stringBuilder = new StringBuilder();


        for (final byte byteValue : p_data) {
            for (int i = 1; i >= 0; i--) {
                // The byte is sign-extended to int before shifting, so the 0x0f mask is what keeps
                // the high nibble within 0 to 15.
                final int b = (i == 1) ? (byteValue >>> 4) & 0x0f : byteValue & 0x0f;

                if (b >= 0 && b <= 9) {
                    stringBuilder.append((char) ('0' + b));
                } else {
                    stringBuilder.append((char) ('a' + (b - 10)));
                }
            }
        }

        return stringBuilder.toString();
    }

    //KEYS
    private static final String USER_LEVEL_PREFERENCES = "user.level.preferences";
    /**
     * These are the stored key names, and the report flag lives under "debug.mode". Renaming any
     * key stops earlier saved values from being read back.
     */
    private static final String USER_LEVEL = "user.level";
    private static final String DEBUG_LEVEL = "debug.level";
    private static final String REPORT_MODE = "debug.mode";
}
