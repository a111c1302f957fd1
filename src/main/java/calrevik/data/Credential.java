package calrevik.data;

import java.io.Serializable;

/**
 * What identifies a user to the server, other than a name and a password.
 */
public interface Credential extends Serializable
{
    /** @return the name of the user */
    public String getUserName();
}
