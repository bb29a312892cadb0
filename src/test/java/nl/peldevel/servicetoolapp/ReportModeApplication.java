package nl.peldevel.servicetoolapp;

import android.content.Context;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import nl.peldevel.servicetoolapp.util.log.FileLoggingTree;

import timber.log.Timber;

/**
 * The app as it starts after the report mode code was typed in the login box: report mode and
 * log level 4 stored on in its preferences, which UserLevelController reads at its start. The
 * code itself stays unknown; robolectric.properties starts every run and test with this.
 */
public class ReportModeApplication extends MainApplication {

    @Override
    public void onCreate() {
        // Each test starts the app anew in the same JVM, where Timber keeps the trees of the
        // earlier ones and FileProvider the folders of their data directories; both go, as they
        // would with a new process.
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof FileLoggingTree) {
                Timber.uproot(tree);
            }
        }
        try {
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        getSharedPreferences("user.level.preferences", Context.MODE_PRIVATE).edit()
                .putInt("debug.mode", 1).putInt("debug.level", 4).commit();
        super.onCreate();
    }
}
