package calrevik.data;

import java.util.Properties;

/**
 * Builds the information on a backend from its configuration.
 */
public class BackendInfoFactory
{
    /** Property of a backend configuration telling that the backend needs its own login */
    public static final String LOGIN_SUPPORTED_KEY = "loginSupported";

    /**
     * @param properties the configuration of the backend
     * @param backendName the name of the backend
     * @param listener the object told of changes of the configuration (not used:
     * the information is read once)
     */
    public static BackendInfo loadBackendInfo(Properties properties, String backendName, Object listener)
    {
        return new BackendInfoImpl("true".equalsIgnoreCase(properties.getProperty(LOGIN_SUPPORTED_KEY)));
    }
}
