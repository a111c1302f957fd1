/*
 * Creates RMI server sockets backed by the SSL socket factory held by the shared RmiSslSettings,
 * fetched on each call and passed with the port and this factory to SslServerSocket.
 */
package calrevik.rmiapi.impl;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLSocketFactory;

import calrevik.rmiapi.RmiConfigurationException;

public class SslRmiServerSocketFactory implements RMIServerSocketFactory
{
	public ServerSocket createServerSocket( int parPort )
		throws IOException
	{
		SSLSocketFactory lSocketFactory;
		
		try
		{
			lSocketFactory = RmiSslSettings.getInstance().getSocketFactory();
		}
		catch ( RmiConfigurationException exc )
		{
			// Configuration errors are rethrown as IOException, the only checked type this method
			// may throw, keeping the original cause.
			IOException lEx = new IOException( exc.getMessage() );
			lEx.initCause( exc );
			throw lEx;
		}
		
		return new SslServerSocket( this, parPort, lSocketFactory );
	}
	
	
	public boolean equals( Object parOther )
	{
		if ( parOther == null )
		{
			return false;
		}
		else if ( parOther == this )
		{
			return true;
		}
		else if ( !( parOther instanceof SslRmiServerSocketFactory ) )
		{
			return false;
		}
		else
		{
			SslRmiServerSocketFactory lOther = (SslRmiServerSocketFactory)parOther;
			
			// Equal only to instances of exactly the same runtime class, so a subclass instance
			// never equals this one; hashCode follows the same rule.
			return this.getClass().equals( lOther.getClass() );
		}
	}
	
	
	public int hashCode()
	{
		return this.getClass().hashCode();
	}
	
}
