package store;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app store that AppUpdate.getStoreVersion asks for the published version of
 * an app; the real store can't be reached here. It knows no app until setVersion publishes one,
 * so by default every lookup answers none (null).
 */
public class AppStore {

    private static final Map<String, String> versions = new HashMap<>();

    /**
     * The version the store publishes for the package, or null when it has none.
     */
    public static synchronized String getVersion(String packageName) {
        return versions.get(packageName);
    }

    /**
     * Publishes a version for the package; null removes it.
     */
    public static synchronized void setVersion(String packageName, String version) {
        if (version == null) {
            versions.remove(packageName);
        } else {
            versions.put(packageName, version);
        }
    }
}
