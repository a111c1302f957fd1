/*
 * Client-side proxy for the four callbacks of RmiResultReceiver: each method forwards its
 * arguments to the remote object behind the inherited RemoteRef field ref. The static initializer
 * runs first, building the operations table and looking up reflective Method objects. When
 * RemoteRef offers invoke(Remote, Method, Object[], long), the methods call it with their boxed
 * arguments; otherwise they open a RemoteCall, write the arguments to its stream and invoke it. In
 * both paths runtime and remote exceptions pass through unchanged and any other checked exception
 * is wrapped.
 */
package calrevik.client;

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

import calrevik.data.Result;
import calrevik.data.CalrevikEvent;
import calrevik.rmiapi.RmiResultReceiver;
import calrevik.rmiapi.RmiSession;

public final class RmiNotifier_Stub extends RemoteStub implements RmiResultReceiver, Remote {
    /**
     * Signatures of the remote methods for the stream path; each method passes its index (0 to 3,
     * in declaration order) to newCall, so the order of entries must match those indexes.
     */
    private static final Operation operations[];
    private static final long serialVersionUID = 2L;
    /**
     * Set by the static initializer; it ends up true only when the reflective invoke and all four
     * receiver Method objects were found, since a failed lookup after it is set to true resets it
     * to false.
     */
    private static boolean reflectionAvailable;
    /**
     * Receiver interface methods, looked up once in the static initializer and passed to the
     * reflective invoke.
     */
    private static Method eventReceivedMethod;
    private static Method queryCompletedMethod;
    private static Method queryRestoredMethod;
    private static Method resultsReceivedMethod;
    /**
     * Cache of Class objects, each filled by loadClass when still null and used to build the
     * parameter type lists for getMethod.
     */
    static Class classRemoteRef;
    static Class classRemote;
    static Class classMethod;
    static Class classObjectArray;
    static Class classResultReceiver;
    static Class classRmiSession;
    static Class classCalrevikEvent;
    static Class classQueryControl;
    static Class classString;
    static Class classResultArray;

    public RmiNotifier_Stub() {
    }

    /**
     * All four callback methods route their calls through the reference given here.
     */
    public RmiNotifier_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * Sends an event for a query. On the reflective path the long queryId is boxed because invoke
     * takes an Object array; on the stream path session, queryId and event are written in the
     * order of the operations entry at index 0.
     */
    public void eventReceived(RmiSession session, long queryId, CalrevikEvent event) throws RemoteException {
        try {
            if (RmiNotifier_Stub.reflectionAvailable) {
                // The last argument identifies this method to the RemoteRef; each method passes
                // its own value.
                ref.invoke(this, RmiNotifier_Stub.eventReceivedMethod, new Object[]{session, new Long(queryId), event}, -7808745616003854468L);
            } else {
                // The long here is the same in all four methods, while the index picks this
                // method's signature from operations.
                RemoteCall call = ref.newCall(this, operations, 0, 7184830705046793775L);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(session);
                    out.writeLong(queryId);
                    out.writeObject(event);
                } catch (IOException e) {
                    // MarshalException is a RemoteException, so it leaves through the
                    // RemoteException handler below rather than being wrapped.
                    throw new MarshalException("error marshalling arguments", e);
                }
                // invoke executes the call and done then ends it; both run only on the stream
                // path.
                ref.invoke(call);
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Notifies that a query finished; the stream path writes only session and queryId, matching
     * operations entry 1.
     */
    public void queryCompleted(RmiSession session, long queryId) throws RemoteException {
        try {
            if (RmiNotifier_Stub.reflectionAvailable) {
                ref.invoke(this, RmiNotifier_Stub.queryCompletedMethod, new Object[]{session, new Long(queryId)}, -6009894322090949656L);
            } else {
                RemoteCall call = ref.newCall(this, operations, 1, 7184830705046793775L);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(session);
                    out.writeLong(queryId);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Hands back a QueryControl; both arguments go through writeObject since neither is primitive,
     * matching operations entry 2.
     */
    public void queryRestored(RmiSession session, QueryControl control) throws RemoteException {
        try {
            if (RmiNotifier_Stub.reflectionAvailable) {
                ref.invoke(this, RmiNotifier_Stub.queryRestoredMethod, new Object[]{session, control}, 3844453678941561104L);
            } else {
                RemoteCall call = ref.newCall(this, operations, 2, 7184830705046793775L);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(session);
                    out.writeObject(control);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Delivers results of a query from the named source; the results array is written as one
     * object after sourceName, matching operations entry 3.
     */
    public void resultsReceived(RmiSession session, long queryId, String sourceName, Result results[]) throws RemoteException {
        try {
            if (RmiNotifier_Stub.reflectionAvailable) {
                ref.invoke(this, RmiNotifier_Stub.resultsReceivedMethod, new Object[]{session, new Long(queryId), sourceName, results}, -4119232878946838855L);
            } else {
                RemoteCall call = ref.newCall(this, operations, 3, 7184830705046793775L);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(session);
                    out.writeLong(queryId);
                    out.writeObject(sourceName);
                    out.writeObject(results);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so it escapes the static
     * initializer, whose catch handles only NoSuchMethodException, and class initialization fails
     * instead of falling back to the stream path.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // Built before the try so the stream path has its table even when the reflective lookup
        // fails.
        operations = new Operation[]{new Operation("void eventReceived(calrevik.rmiapi.RmiSession, long, calrevik.data.CalrevikEvent)"), new Operation("void queryCompleted(calrevik.rmiapi.RmiSession, long)"), new Operation("void queryRestored(calrevik.rmiapi.RmiSession, calrevik.client.QueryControl)"), new Operation("void resultsReceived(calrevik.rmiapi.RmiSession, long, java.lang.String, calrevik.data.Result[])")};
        try {
            Class cls;
            if (RmiNotifier_Stub.classRemoteRef != null) {
                cls = RmiNotifier_Stub.classRemoteRef;
            } else {
                cls = loadClass("java.rmi.server.RemoteRef");
                RmiNotifier_Stub.classRemoteRef = cls;
            }
            if (RmiNotifier_Stub.classRemote == null) {
                RmiNotifier_Stub.classRemote = loadClass("java.rmi.Remote");
            }
            RmiNotifier_Stub.classMethod = RmiNotifier_Stub.classMethod != null ? RmiNotifier_Stub.classMethod : loadClass("java.lang.reflect.Method");
            RmiNotifier_Stub.classObjectArray = RmiNotifier_Stub.classObjectArray != null ? RmiNotifier_Stub.classObjectArray : loadClass("[Ljava.lang.Object;");
            // the reflective invoke of RemoteRef is used only when it is present
            cls.getMethod("invoke", RmiNotifier_Stub.classRemote != null ? RmiNotifier_Stub.classRemote : (RmiNotifier_Stub.classRemote = loadClass("java.rmi.Remote")), RmiNotifier_Stub.classMethod != null ? RmiNotifier_Stub.classMethod : (RmiNotifier_Stub.classMethod = loadClass("java.lang.reflect.Method")), RmiNotifier_Stub.classObjectArray != null ? RmiNotifier_Stub.classObjectArray : (RmiNotifier_Stub.classObjectArray = loadClass("[Ljava.lang.Object;")), Long.TYPE);
            RmiNotifier_Stub.reflectionAvailable = true;
            // From here each receiver method is looked up by its exact parameter types, with long
            // given as Long.TYPE and arrays by their Class.forName names.
            Class<?> receiverClass = RmiNotifier_Stub.classResultReceiver != null ? RmiNotifier_Stub.classResultReceiver : (RmiNotifier_Stub.classResultReceiver = loadClass("calrevik.rmiapi.RmiResultReceiver"));
            Class<?> sessionClass = RmiNotifier_Stub.classRmiSession != null ? RmiNotifier_Stub.classRmiSession : (RmiNotifier_Stub.classRmiSession = loadClass("calrevik.rmiapi.RmiSession"));
            Class[] paramTypes = new Class[3];
            paramTypes[0] = sessionClass;
            paramTypes[1] = Long.TYPE;
            paramTypes[2] = RmiNotifier_Stub.classCalrevikEvent != null ? RmiNotifier_Stub.classCalrevikEvent : (RmiNotifier_Stub.classCalrevikEvent = loadClass("calrevik.data.CalrevikEvent"));
            // If any of these lookups fails, the handler below clears reflectionAvailable, so a
            // partly filled set of Method fields is never used.
            RmiNotifier_Stub.eventReceivedMethod = receiverClass.getMethod("eventReceived", paramTypes);
            Class[] paramTypes2 = new Class[2];
            paramTypes2[0] = sessionClass;
            paramTypes2[1] = Long.TYPE;
            RmiNotifier_Stub.queryCompletedMethod = receiverClass.getMethod("queryCompleted", paramTypes2);
            Class[] paramTypes3 = new Class[2];
            paramTypes3[0] = sessionClass;
            paramTypes3[1] = RmiNotifier_Stub.classQueryControl != null ? RmiNotifier_Stub.classQueryControl : (RmiNotifier_Stub.classQueryControl = loadClass("calrevik.client.QueryControl"));
            RmiNotifier_Stub.queryRestoredMethod = receiverClass.getMethod("queryRestored", paramTypes3);
            Class[] paramTypes4 = new Class[4];
            paramTypes4[0] = sessionClass;
            paramTypes4[1] = Long.TYPE;
            paramTypes4[2] = RmiNotifier_Stub.classString != null ? RmiNotifier_Stub.classString : (RmiNotifier_Stub.classString = loadClass("java.lang.String"));
            paramTypes4[3] = RmiNotifier_Stub.classResultArray != null ? RmiNotifier_Stub.classResultArray : (RmiNotifier_Stub.classResultArray = loadClass("[Lcalrevik.data.Result;"));
            RmiNotifier_Stub.resultsReceivedMethod = receiverClass.getMethod("resultsReceived", paramTypes4);
        } catch (NoSuchMethodException e) {
            // Every call then takes the stream path through newCall.
            RmiNotifier_Stub.reflectionAvailable = false;
        }
    }
}
