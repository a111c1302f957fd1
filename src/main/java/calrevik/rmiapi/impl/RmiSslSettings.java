package calrevik.rmiapi.impl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import calrevik.rmiapi.RmiConfigurationException;

/**
 * The SSL settings of the RMI communication, read from the system properties:
 * calrevik.rmi.sslEnabled ("true" to use SSL), and the key store holding the
 * key and the trusted certificates, javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword.
 */
public class RmiSslSettings
{
	public static final String SSL_ENABLED_KEY = "calrevik.rmi.sslEnabled";

	private static RmiSslSettings instance = null;

	private SSLSocketFactory socketFactory;

	private RmiSslSettings( SSLSocketFactory parFactory )
	{
		socketFactory = parFactory;
	}

	/**
	 * @return true if the RMI communication uses SSL
	 */
	public static boolean isSslEnabled()
	{
		return Boolean.getBoolean( SSL_ENABLED_KEY );
	}

	/**
	 * @return the settings, built from the key store on first use
	 * @throws RmiConfigurationException if the key store cannot be read
	 */
	public static synchronized RmiSslSettings getInstance()
		throws RmiConfigurationException
	{
		if ( instance == null )
		{
			String lPath = System.getProperty( "javax.net.ssl.keyStore" );
			String lPassword = System.getProperty( "javax.net.ssl.keyStorePassword", "" );
			if ( lPath == null )
			{
				throw new RmiConfigurationException( "No key store given for RMI over SSL (javax.net.ssl.keyStore)" );
			}
			try
			{
				KeyStore lStore = KeyStore.getInstance( KeyStore.getDefaultType() );
				InputStream lIn = new FileInputStream( lPath );
				try
				{
					lStore.load( lIn, lPassword.toCharArray() );
				}
				finally
				{
					lIn.close();
				}
				KeyManagerFactory lKeys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
				lKeys.init( lStore, lPassword.toCharArray() );
				TrustManagerFactory lTrust = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
				lTrust.init( lStore );
				SSLContext lContext = SSLContext.getInstance( "TLS" );
				lContext.init( lKeys.getKeyManagers(), lTrust.getTrustManagers(), null );
				instance = new RmiSslSettings( lContext.getSocketFactory() );
			}
			catch ( Exception exc )
			{
				throw new RmiConfigurationException( "Cannot read the key store " + lPath + ": " + exc, exc );
			}
		}
		return instance;
	}

	/**
	 * @return the factory of SSL sockets with the key of the key store
	 */
	public SSLSocketFactory getSocketFactory()
	{
		return socketFactory;
	}
}
