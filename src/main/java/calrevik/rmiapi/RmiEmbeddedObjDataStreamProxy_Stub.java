/*
 * Client-side proxy for a remote byte stream: writeChunk sends one byte array per remote call and
 * closeStream ends the stream, each call going through the object's RemoteRef. Static
 * initialization decides once whether calls use RemoteRef's reflective invoke with cached Method
 * objects, or the older newCall sequence that writes arguments onto the call's output stream.
 * writeChunk also lets RmiApiException reach the caller unchanged, while other undeclared checked
 * exceptions are wrapped in UnexpectedException.
 */
package calrevik.rmiapi;

import java.io.IOException;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Stub to RmiEmbeddedObjDataStream.
 */
@SuppressWarnings("all")
public final class RmiEmbeddedObjDataStreamProxy_Stub extends RemoteStub implements RmiEmbeddedObjDataStream, Remote {
    /**
     * Index 0 is closeStream and index 1 is writeChunk; the newCall calls below pass these
     * numbers, so the order must stay fixed.
     */
    private static final Operation[] operations = {
            new Operation("void closeStream()"),
            new Operation("void writeChunk(byte[])")
    };

    /**
     * A fixed value keeps serialized instances of this stub readable as the class changes.
     */
    private static final long serialVersionUID = 2;

    /**
     * Stays false if either the reflective invoke or one of the two stream methods cannot be
     * found, because the catch below resets it.
     */
    private static boolean reflectionAvailable;
    private static Method closeStreamMethod;
    private static Method writeChunkMethod;

    static Class remoteRefClass;
    static Class remoteClass;
    static Class methodClass;
    static Class objectArrayClass;
    static Class rmiEmbeddedObjDataStreamClass;
    static Class byteArrayClass;

    static
    {
        try
        {
            (remoteRefClass != null ? remoteRefClass : (remoteRefClass = classForName("java.rmi.server.RemoteRef"))).getMethod("invoke", new Class[] {
                    remoteClass != null ? remoteClass : (remoteClass = classForName("java.rmi.Remote")),
                    methodClass != null ? methodClass : (methodClass = classForName("java.lang.reflect.Method")),
                    objectArrayClass != null ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;")),
                    long.class
            });
            // Set before the stream methods are resolved, so the catch must clear it if either
            // lookup fails.
            reflectionAvailable = true;

            Class rmiEmbeddedObjDataStreamClassRef = rmiEmbeddedObjDataStreamClass != null ? rmiEmbeddedObjDataStreamClass
                    : (rmiEmbeddedObjDataStreamClass = classForName("calrevik.rmiapi.RmiEmbeddedObjDataStream"));

            // getMethod with no parameter types resolves the zero-argument closeStream.
            RmiEmbeddedObjDataStreamProxy_Stub.closeStreamMethod = rmiEmbeddedObjDataStreamClassRef.getMethod("closeStream");

            // "[B" is the binary name of byte[], resolved through classForName like the other
            // parameter classes.
            RmiEmbeddedObjDataStreamProxy_Stub.writeChunkMethod = rmiEmbeddedObjDataStreamClassRef.getMethod("writeChunk", new Class[] {
                    byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B"))
            });

        } catch (NoSuchMethodException e)
        {
            reflectionAvailable = false;
        }
    }

    /** Constructor*/
    public RmiEmbeddedObjDataStreamProxy_Stub() {
    }

    /** Constructor*/
    public RmiEmbeddedObjDataStreamProxy_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * A failed lookup raises NoClassDefFoundError, which escapes the static block's catch and
     * fails class initialization.
     */
    static Class classForName(String classname)
    {
        try
        {
            return Class.forName(classname);
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /* from calrevik.rmiapi.RmiEmbeddedObjDataStream */
    /**
     * Close stream
     * @throws RemoteException java.rmi.RemoteException If remote call failed
     */
    public void closeStream() throws RemoteException
    {
        try
        {
            // A null argument array is passed because closeStream takes no parameters.
            if (reflectionAvailable)
                ref.invoke(this, closeStreamMethod, null, -187951201303853007L);
            else
            {
                // With nothing to marshal, the fallback opens operation 0, then invokes and
                // releases the call straight away.
                RemoteCall call = ref.newCall(this, operations, 0, -164962351242015934L);
                ref.invoke(call);
                ref.done(call);
            }

            return;
        }
        catch (RuntimeException e)
        {
            throw e;
        } catch (RemoteException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Write next chunk of input data to stream
     * @throws RemoteException java.rmi.RemoteException If remote call failed
     */
    public void writeChunk(byte[] data) throws RemoteException, RmiApiException
    {
        try
        {
            if (reflectionAvailable)
                ref.invoke(this, writeChunkMethod, new Object[] { data }, 3300046261387791597L);
            else
            {
                // Operation 1 carries the chunk as one serialized object; a null array is written
                // as a null reference.
                RemoteCall call = ref.newCall(this, operations, 1, -164962351242015934L);
                try
                {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(data);
                } catch (IOException e)
                {
                    throw new MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                // Runs only after invoke returns normally; an exception from invoke skips it.
                ref.done(call);
            }

            return;
        }
        catch (RuntimeException e)
        {
            throw e;
        } catch (RemoteException e)
        {
            throw e;
        } catch (RmiApiException ex)
        {
            // RmiApiException is declared by writeChunk, so it passes through unwrapped. This
            // clause must stay ahead of the Exception clause, which would otherwise turn it into
            // UnexpectedException.
            throw ex;
        } catch (Exception e)
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

}
