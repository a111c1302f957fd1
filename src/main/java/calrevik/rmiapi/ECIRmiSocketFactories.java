package calrevik.rmiapi;

import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

import javax.rmi.ssl.SslRMIClientSocketFactory;

import calrevik.rmiapi.impl.RmiSslSettings;
import calrevik.rmiapi.impl.SslRmiServerSocketFactory;

/**
 * The socket factories used to export the remote objects of this program:
 * SSL sockets when RMI over SSL is enabled (see RmiSslSettings), else the
 * default sockets (null factories).
 */
public class ECIRmiSocketFactories
{
    private static ECIRmiSocketFactories instance = null;

    private RMIClientSocketFactory clientFactory = null;
    private RMIServerSocketFactory serverFactory = null;

    private ECIRmiSocketFactories()
    {
        if (RmiSslSettings.isSslEnabled())
        {
            clientFactory = new SslRMIClientSocketFactory();
            serverFactory = new SslRmiServerSocketFactory();
        }
    }

    public static synchronized ECIRmiSocketFactories access()
    {
        if (instance == null)
        {
            instance = new ECIRmiSocketFactories();
        }
        return instance;
    }

    /**
     * @return the factory of the sockets connecting to the exported objects, null for the default
     */
    public RMIClientSocketFactory getClientFactory()
    {
        return clientFactory;
    }

    /**
     * @return the factory of the sockets of the exported objects, null for the default
     */
    public RMIServerSocketFactory getServerFactory()
    {
        return serverFactory;
    }
}
