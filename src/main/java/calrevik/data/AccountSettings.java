package calrevik.data;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The settings of an account, kept by the server: named settings (preferences)
 * and the settings of the backends that need their own login. The settings
 * remember whether they changed since they were last saved.
 */
public class AccountSettings implements Serializable
{
    static final long serialVersionUID = 123L;

    /** Settings by name */
    private Hashtable settings = new Hashtable(20);

    /** AccountBackendSettings by backend name */
    private Hashtable backendSettings = new Hashtable(5);

    private transient boolean modified = false;

    public AccountSettings()
    {
    }

    /** @return the value of the setting, null if it is not set */
    public Serializable getSetting(String name)
    {
        return (Serializable) settings.get(name);
    }

    /** Sets a setting; a null value removes it. */
    public void setSetting(String name, Serializable value)
    {
        if (value == null)
        {
            if (settings.remove(name) != null)
            {
                modified = true;
            }
        }
        else if (!value.equals(settings.get(name)))
        {
            settings.put(name, value);
            modified = true;
        }
    }

    /** @return the names of the settings */
    public Enumeration getSettingNames()
    {
        return settings.keys();
    }

    /** @return the settings of the backend, null if there are none */
    public AccountBackendSettings getBackendSettings(String backendName)
    {
        return (AccountBackendSettings) backendSettings.get(backendName);
    }

    public void addBackendSettings(AccountBackendSettings s)
    {
        backendSettings.put(s.getBackendName(), s);
        modified = true;
    }

    public void removeBackendSettings(String backendName)
    {
        if (backendSettings.remove(backendName) != null)
        {
            modified = true;
        }
    }

    /** @return the settings of all the backends, to be given with a search */
    public BackendSettingsMap getBackendSettingsMap()
    {
        BackendSettingsMap map = new BackendSettingsMap();
        map.putAll(backendSettings);
        return map;
    }

    /** @return true if the settings changed since they were last saved */
    public boolean needsSaving()
    {
        return modified;
    }

    /** Records that the settings were saved. */
    public void savingSuccess()
    {
        modified = false;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof AccountSettings))
        {
            return false;
        }
        AccountSettings s = (AccountSettings) o;
        return settings.equals(s.settings) && backendSettings.equals(s.backendSettings);
    }

    public int hashCode()
    {
        return settings.hashCode();
    }
}
