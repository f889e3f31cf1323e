/*
 * Replaces the key store provider on every call but keeps one backend per class loader.
 */
package standin;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.security.Security;

/**
 * Wires the stand-ins in before the app starts, as the device and the network would have them: a
 * fresh "AndroidKeyStore" provider, the backend stand-in (one per class loader) and the "server"
 * setting pointing the app at it.
 */
public class StandIns {

    static Backend backend;

    public static synchronized Backend setUp(Context context) throws IOException {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreProvider());
        if (backend == null) {
            backend = new Backend();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", backend.url()).commit();
        return backend;
    }
}
