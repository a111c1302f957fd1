/*
 * RMI client stub for RmiSession: each method forwards the call to the remote object through the
 * inherited RemoteRef ref. The static initializer decides once per class load whether the
 * reflective invoke(Remote, Method, Object[], long) form is available and, if so, caches the
 * Method objects. Otherwise calls use the older newCall, invoke, done sequence, indexed into
 * operations. Runtime, remote and RmiApiException failures are rethrown as is, and any other
 * checked exception is wrapped in UnexpectedException.
 */
package calrevik.server.communication.rmi;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiSession;

public final class RmiSessionImpl_Stub extends RemoteStub implements RmiSession, Remote {
    /**
     * The index in this array is the operation number passed to newCall, so checkValidity is 0 and
     * getId is 1.
     */
    private static final Operation[] operations = {
        new Operation("void checkValidity()"),
        new Operation("long getId()")
    };

    private static final long interfaceHash = -8222190572693330538L;

    private static final long serialVersionUID = 2L;

    private static boolean useNewInvoke = false;
        private static Method $method_checkValidity_0;
    private static Method $method_getId_1;

    static Class remoteRefClass;
    static Class remoteClass;
    static Class methodClass;

    static Class objectArrayClass;
    static Class rmiSessionClass;
       
    static {
    try {
    // probes for the JDK 1.2 RemoteRef.invoke(Remote, Method, Object[], long) form
    (remoteRefClass != null ? remoteRefClass : (remoteRefClass = loadClass("java.rmi.server.RemoteRef")))
        .getMethod("invoke", new Class[] {
        (remoteClass != null ? remoteClass : (remoteClass = loadClass("java.rmi.Remote"))) ,
        (methodClass!= null ? methodClass : (methodClass = loadClass("java.lang.reflect.Method"))) ,
            (objectArrayClass != null ? objectArrayClass 
                                         : (objectArrayClass = loadClass("[Ljava.lang.Object;"))) ,
        long.class });
        
    // Set before the Method lookups, so a NoSuchMethodException from either getMethod call also
    // lands in the catch and resets this to false.
    useNewInvoke = true;

    $method_checkValidity_0 =
        (rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = loadClass("calrevik.rmiapi.RmiSession")))
            .getMethod("checkValidity", new Class[] {});
    $method_getId_1 =
        (rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = loadClass("calrevik.rmiapi.RmiSession")))
            .getMethod("getId", new Class[] {});
            
    } catch (NoSuchMethodException e) {
        useNewInvoke = false;
    }
    }
               
    public RmiSessionImpl_Stub() { super(); }
    public RmiSessionImpl_Stub(RemoteRef ref) { super(ref); }
    public void checkValidity() throws RemoteException, RmiApiException {
	try {

           if (useNewInvoke) {
                ref.invoke(this, $method_checkValidity_0, null, 8080445026794455332L);
           } else {
            // Older path: newCall opens the call for operation 0, invoke runs it and done releases
            // it; nothing is read back because the method is void.
            RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
            ref.invoke(call);
            ref.done(call);
           }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (RmiApiException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    /**
     * A missing class becomes NoClassDefFoundError, which the initializer's catch for
     * NoSuchMethodException does not intercept.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    public long getId() throws RemoteException, RmiApiException {
	try {


           if (useNewInvoke) {
                return ((Long) ref.invoke(this, $method_getId_1, null,
                    -6040770469254561000L)).longValue();
           }

	    RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
	    ref.invoke(call);
	    long $result;
	    // done runs in finally, so the call is released even if reading fails; an IOException
	    // becomes UnmarshalException, which is a RemoteException and is rethrown unchanged below.
	    try {
		java.io.ObjectInput in = call.getInputStream();
		$result = in.readLong();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	    return $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (RmiApiException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
}
