/*
 * Holds the login settings an account keeps for one backend: a login name and password, or a flag
 * to use the account's own login.
 */
package calrevik.data;

import java.util.Objects;

/**
 * The settings of one backend stored in the settings of an account.
 */
public class AccountBackendSettings implements BackendSettings
{
    static final long serialVersionUID = 123L;

    private String backendName;
    private String loginName;
    private String loginPassword;
    private boolean accountLogin;

    public AccountBackendSettings(String backendName, String loginName, String loginPassword,
                                  boolean accountLogin)
    {
        this.backendName = backendName;
        this.loginName = loginName;
        this.loginPassword = loginPassword;
        this.accountLogin = accountLogin;
    }

    public String getBackendName()
    {
        return backendName;
    }

    public String getBackendLoginName()
    {
        return loginName;
    }

    public String getBackendLoginPassword()
    {
        return loginPassword;
    }

    public boolean isAccountLogin()
    {
        return accountLogin;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof AccountBackendSettings))
        {
            return false;
        }
        AccountBackendSettings s = (AccountBackendSettings) o;
        // backendName must be non-null here, but the login name and password may be null, and
        // Objects.equals treats two nulls as equal.
        return backendName.equals(s.backendName) && accountLogin == s.accountLogin
            && Objects.equals(loginName, s.loginName) && Objects.equals(loginPassword, s.loginPassword);
    }

    public int hashCode()
    {
        // Hashes only the backend name, which equals also compares, so equal settings always share
        // a hash.
        return backendName.hashCode();
    }
}
