package calrevik.rmiapi.impl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A server socket whose accepted connections are turned into SSL connections
 * (server side), with the key of the given SSL factory.
 */
public class SslServerSocket extends ServerSocket
{
	private SSLSocketFactory sslFactory;

	public SslServerSocket( SslRmiServerSocketFactory parFactory, int parPort, SSLSocketFactory parSslFactory )
		throws IOException
	{
		super( parPort );
		sslFactory = parSslFactory;
	}

	public Socket accept()
		throws IOException
	{
		Socket lPlain = super.accept();
		SSLSocket lSocket = (SSLSocket)sslFactory.createSocket( lPlain, lPlain.getInetAddress().getHostAddress(),
			lPlain.getPort(), true );
		lSocket.setUseClientMode( false );
		return lSocket;
	}
}
