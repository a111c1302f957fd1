package calrevik.data;

import java.util.Hashtable;

/**
 * The settings of several backends, by backend name, given with a search.
 */
public class BackendSettingsMap extends Hashtable
{
    static final long serialVersionUID = 123L;

    public void putSettings(BackendSettings settings)
    {
        put(settings.getBackendName(), settings);
    }

    /** @return the settings of the backend, null if there are none */
    public BackendSettings getSettings(String backendName)
    {
        return (BackendSettings) get(backendName);
    }
}
