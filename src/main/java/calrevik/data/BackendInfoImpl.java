/*
 * Records whether a backend needs its own login, and writes and reads that single flag as one
 * boolean on a binary stream.
 */
package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Implementation of the information on a backend.
 */
public class BackendInfoImpl implements BackendInfo
{
    private boolean loginSupported;

    /**
     * Defaults to a backend without its own login.
     */
    public BackendInfoImpl()
    {
        this(false);
    }

    public BackendInfoImpl(boolean loginSupported)
    {
        this.loginSupported = loginSupported;
    }

    /**
     * Reads the information written by writeTo.
     */
    public BackendInfoImpl(DataInput input, int version)
            throws IOException, DataException
    {
        // The version argument is not used; the format is one boolean.
        loginSupported = input.readBoolean();
    }

    public void writeTo(DataOutput output)
            throws IOException
    {
        output.writeBoolean(loginSupported);
    }

    public boolean isLoginSupported()
    {
        return loginSupported;
    }
}
