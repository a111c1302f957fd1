/*
 * Receives an embedded object over RMI and copies its bytes into an HTTP output stream, waking any
 * thread waiting on the embedded object's monitor when the stream closes or an error occurs. The
 * expected call order is initObjectTransmission once, then writeChunk any number of times, then
 * closeStream; the state field enforces this (1 ready, 2 streaming, 3 ended). Errors are passed to
 * the embedded object through setHttpError before waking waiters, and cleanUp unexports the
 * object.
 */
package calrevik.jspapi.bean;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import calrevik.data.Attribute;
import calrevik.data.EmbeddedObjectReference;
import calrevik.rmiapi.ECIRmiSocketFactories;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiConfigurationException;
import calrevik.rmiapi.RmiEmbeddedObjDataStream;
import calrevik.rmiapi.RmiEmbeddedObjReceiver;

/**
  * This implementation of RmiEmbeddedObjReceiver is used to retrieve embedded objects
  * using RMI in a web environment.
  *
  */
class RmiEmbeddedObjectReceiverImpl extends UnicastRemoteObject 
	implements RmiEmbeddedObjReceiver, RmiEmbeddedObjDataStream
{
	// 1 = initialized, 2 = streaming, 3 = ended
	private int state = 0;

	// OutputStream on HTTP connection
	OutputStream output;
	
	private String defaultName = null;
	private String fileName = null;
	private Object embeddedObject = null;

	RmiEmbeddedObjectReceiverImpl(Object object, String defaultName, String fileName, OutputStream output)
		throws RemoteException, IOException, RmiConfigurationException
	{
		// Exports this object on an anonymous port (0) using the configured client and server
		// socket factories, so the server can call back as soon as construction returns.
		super( 0, ECIRmiSocketFactories.access().getClientFactory(), ECIRmiSocketFactories.access().getServerFactory());

		log(1, "RmiEmbeddedObjectReceiverImpl");
		this.output = output;
		this.embeddedObject = object;
		this.defaultName = defaultName;
		this.fileName = fileName;
		this.setState( 1);
	}

	/**
	 * Records the error first, then calls notifyAll inside a synchronized block, since notifyAll
	 * needs the monitor held; a waiting thread therefore finds the error already set when it
	 * wakes.
	 */
	protected void handleException(Exception e)
	{
		log(1, "RmiEmbeddedObjectReceiverImpl handleException");
		((EmbeddedObjectAccess) embeddedObject).setHttpError(e);
		// Notify the JSP process
		synchronized(embeddedObject)
		{
			embeddedObject.notifyAll();
		}
	}

	protected void cleanUp()
	{
		log(1, "RmiEmbeddedObjectReceiverImpl cleanUp");
		// The state check makes repeated calls harmless: only the first call unexports, with force
		// set to true so pending calls do not block it.
		if( this.getState() != 3)
		{
			this.setState( 3);
			try
			{
				unexportObject(this, true);
			}
			catch( java.rmi.RemoteException e)
			{}
		}
	}

	/**
	 * From RmiEmbeddedObjReceiver interface
	 */
	public RmiEmbeddedObjDataStream initObjectTransmission( EmbeddedObjectReference fd, String name, int xClientSize, Attribute[] xClientPrinterAttributes) throws RemoteException
	{
		log(1, "RmiEmbeddedObjectReceiverImpl initObjectTransmission");
		if( this.getState() != 1) {
			handleException(new Exception("Invalid state:" + this.getState()));
			throw new RemoteException("Internal state error in EmbeddedObjectReference. State is:" + this.getState());
		}
		try
		{
			// Picks the name in order: the caller's name, then defaultName, then null. For
			// example, a null name with defaultName "report" yields "report".
			String tempName = null;
			if (name != null)
				tempName = name;
			else
				if (defaultName != null)
					tempName = defaultName;
			((EmbeddedObjectAccess) embeddedObject).setFileName( fileName);
			((EmbeddedObjectAccess) embeddedObject).initialize( tempName, xClientSize);
		}
		catch(Exception e)
		{
			handleException(e);
			throw new RemoteException("HTTP connection with end-user is broken (caught from Servlet engine:" + e + ".) Embedded object request is cancelled");
		}
		// Streaming is enabled only after initialize succeeds; a failure leaves the state at 1.
		this.setState( 2);
		// Returns this same exported object as the data stream, so chunks arrive on the receiver
		// that holds the output.
		return this;
	}

	/**
	 * From RmiEmbeddedObjReceiver interface
	 */
	public void retrievalError( EmbeddedObjectReference fd, int errorCode) throws RemoteException
	{
		log(1, "RmiEmbeddedObjectReceiverImpl retrievalError");
		// Neither changes the state nor throws; the waiting thread learns of the failure only
		// through the recorded error.
		handleException(new Exception("Received server notification of transfer error. Reason code:" + errorCode));
	}

	/**
	 * From RmiEmbeddedObjDataStream interface
	 */
	public void writeChunk( byte[] dataChunk) throws RemoteException, RmiApiException
	{
		log(1, "RmiEmbeddedObjectReceiverImpl writeChunk");
		// A chunk arriving in the wrong state is dropped and recorded as an error without throwing
		// to the caller.
		if( this.getState() != 2)
		{
			handleException(new Exception("Invalid state:" + this.getState()));
			return;
		}
		try
		{
			output.write( dataChunk);
		}
		catch(IOException e)
		{
			handleException(e);
			throw new RemoteException("HTTP connection with end-user is broken (caught from Servlet engine:" + e + ".) Embedded object request is cancelled");
		}
	}

	/**
	 * From RmiEmbeddedObjDataStream interface
	 */
	public void closeStream() throws RemoteException
	{
		log(1, "RmiEmbeddedObjectReceiverImpl closeStream");
		if( this.getState() != 2)
		{
			handleException(new Exception("Invalid state:" + this.getState()));
			return;
		}
		// Notify the JSP process
		try
		{
			// Flushing before notifyAll lets the woken thread rely on all bytes having reached the
			// connection.
			output.flush();
			
			synchronized(embeddedObject)
			{
				embeddedObject.notifyAll();
			}
		}
		catch(IOException e)
		{
			handleException(e);
		}
	}
	
	/**
	 * Get state
	 */
	public int getState() {
		return state;
	}

	/**
	 * Set state
	 */
	public void setState(int i) {
		state = i;
	}
	private void log(int level, String message)
	{
		// Only levels of zero or below print; every call in this class passes 1.
		if( level <= 0)
		{
			System.out.println("EmbeddedObjectAccess: " + message);
		}
	}
}
