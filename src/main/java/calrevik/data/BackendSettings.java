package calrevik.data;

import java.io.Serializable;

/**
 * The settings a user gives for one backend: the login to use on it.
 */
public interface BackendSettings extends Serializable
{
    public String getBackendName();

    public String getBackendLoginName();

    public String getBackendLoginPassword();

    /** @return true if the login of the account is used on the backend */
    public boolean isAccountLogin();
}
