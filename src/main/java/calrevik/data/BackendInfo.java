package calrevik.data;

/**
 * The information on a backend known to the server.
 */
public interface BackendInfo
{
    /** @return true if the backend needs its own login (per-backend credentials) */
    public boolean isLoginSupported();
}
