/*
 * Client-side proxy that forwards the four result-receiver callbacks (an event, query completion,
 * a restored query and fetched results) to a remote object through its RemoteRef. Class
 * initialization checks once whether RemoteRef offers the reflective invoke(Remote, Method,
 * Object[], long) form and, if it does, resolves one Method per callback. On each call that shared
 * flag picks either that reflective invoke or the older newCall, invoke and done sequence, which
 * writes each argument by hand. Every callback returns nothing. Failures reach the caller as a
 * RemoteException, a RuntimeException, or an UnexpectedException wrapping any other checked
 * exception.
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

import calrevik.client.QueryControl;
import calrevik.data.Result;
import calrevik.data.CalrevikEvent;

/** Stub to HelloWorld remote object*/
@SuppressWarnings("all")
public final class HelloWorld_Stub extends RemoteStub implements RmiResultReceiver, Remote {
    /**
     * Signatures used only by the stream fallback. The array index is the operation number passed
     * to newCall: eventReceived is 0, queryCompleted 1, queryRestored 2 and resultsReceived 3.
     * Reordering the entries would make the calls below name the wrong operation.
     */
    private static final Operation[] operations = {
            new Operation("void eventReceived(calrevik.rmiapi.RmiSession, long, calrevik.data.CalrevikEvent)"),
            new Operation("void queryCompleted(calrevik.rmiapi.RmiSession, long)"),
            new Operation("void queryRestored(calrevik.rmiapi.RmiSession, calrevik.client.QueryControl)"),
            new Operation("void resultsReceived(calrevik.rmiapi.RmiSession, long, java.lang.String, calrevik.data.Result[])")
    };

    /**
     * Fixed because RemoteStub is serializable and stubs are passed around as serialized objects;
     * a different value would stop already-serialized stubs of this class from deserializing.
     */
    private static final long serialVersionUID = 2;

    /**
     * True only when the reflective invoke exists and all four Method fields below were resolved,
     * because the catch at the end of the static block resets it on any missing method.
     */
    private static boolean reflectionAvailable;
    private static Method eventReceivedMethod;
    private static Method queryCompletedMethod;
    private static Method queryRestoredMethod;
    private static Method resultsReceivedMethod;

    /**
     * Class caches filled on first use inside the static block and reused by later lookups. For
     * example, sessionClass is resolved for eventReceived and then reused for the other three
     * signatures.
     */
    static Class remoteRefClass;
    static Class remoteClass;
    static Class methodClass;
    static Class objectArrayClass;
    static Class resultReceiverClass;
    static Class sessionClass;
    static Class calrevikEventClass;
    static Class queryControlClass;
    static Class stringClass;
    static Class resultArrayClass;

    static
    {
        // This lookup only tests that the four-argument invoke exists; the returned Method is
        // discarded.
        try
        {
            (remoteRefClass != null ? remoteRefClass : (remoteRefClass = classForName("java.rmi.server.RemoteRef"))).getMethod("invoke", new Class[] {
                    remoteClass != null ? remoteClass : (remoteClass = classForName("java.rmi.Remote")),
                    methodClass != null ? methodClass : (methodClass = classForName("java.lang.reflect.Method")),
                    objectArrayClass != null ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;")),
                    long.class
            });
            // The flag is set before the callback methods are looked up, so a
            // NoSuchMethodException from any later getMethod must reset it, or a null Method would
            // be used.
            reflectionAvailable = true;

            // The Method objects are taken from the RmiResultReceiver interface rather than from
            // this stub class.
            Class resultReceiverClassRef = resultReceiverClass != null ? resultReceiverClass : (resultReceiverClass = classForName("calrevik.rmiapi.RmiResultReceiver"));

            HelloWorld_Stub.eventReceivedMethod = resultReceiverClassRef.getMethod("eventReceived", new Class[] {
                    sessionClass != null ? sessionClass : (sessionClass = classForName("calrevik.rmiapi.RmiSession")), long.class,
                    calrevikEventClass != null ? calrevikEventClass : (calrevikEventClass = classForName("calrevik.data.CalrevikEvent"))
            });

            HelloWorld_Stub.queryCompletedMethod = resultReceiverClassRef.getMethod("queryCompleted", new Class[] {
                    sessionClass != null ? sessionClass : (sessionClass = classForName("calrevik.rmiapi.RmiSession")), long.class
            });

            HelloWorld_Stub.queryRestoredMethod = resultReceiverClassRef.getMethod("queryRestored", new Class[] {
                    sessionClass != null ? sessionClass : (sessionClass = classForName("calrevik.rmiapi.RmiSession")),
                    queryControlClass != null ? queryControlClass : (queryControlClass = classForName("calrevik.client.QueryControl"))
            });

            // "[Lcalrevik.data.Result;" is the binary-name form Class.forName needs for the
            // Result[] parameter.
            HelloWorld_Stub.resultsReceivedMethod = resultReceiverClassRef.getMethod("resultsReceived", new Class[] {
                    sessionClass != null ? sessionClass : (sessionClass = classForName("calrevik.rmiapi.RmiSession")), long.class,
                    stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                    resultArrayClass != null ? resultArrayClass : (resultArrayClass = classForName("[Lcalrevik.data.Result;"))
            });
        } catch (NoSuchMethodException e)
        {
            reflectionAvailable = false;
        }
    }

    /** Constructor*/
    public HelloWorld_Stub() {
    }

    /** Constructor*/
    public HelloWorld_Stub(RemoteRef ref) {
        // Every callback below calls through this ref, so a stub built with a null ref fails on
        // its first call with NullPointerException.
        super(ref);
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError. This is an Error that the static
     * block's NoSuchMethodException catch does not intercept, so a missing class aborts class
     * initialization instead of falling back to stream mode.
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

    /* from calrevik.rmiapi.RmiResultReceiver */
    /**
     * Data events come here
     * @param event Data event
     * @throws RemoteException If remote call failed
     */
    public void eventReceived(RmiSession session, long queryId, CalrevikEvent event) throws RemoteException
    {
        try
        {
            // Reflective path: queryId is boxed into a Long because the arguments travel as an
            // Object[]. The long literal differs for each method, unlike the single literal shared
            // by every newCall in this class.
            if (reflectionAvailable)
                ref.invoke(this, eventReceivedMethod, new Object[] { session, new Long(queryId), event }, -7808745616003854468L);
            else
            {
                // Fallback path: opens a call for entry 0 of the operations table.
                RemoteCall call = ref.newCall(this, operations, 0, 7184830705046793775L);
                try
                {
                    ObjectOutput out = call.getOutputStream();
                    // Arguments are written in declaration order, with queryId as a primitive
                    // long, matching the operation signature.
                    out.writeObject(session);
                    out.writeLong(queryId);
                    out.writeObject(event);
                } catch (IOException e)
                {
                    // MarshalException is a RemoteException subclass, so it leaves through the
                    // RemoteException clause below unchanged.
                    throw new MarshalException("error marshalling arguments", e);
                }
                // invoke sends the call and waits for it to finish. done then lets the reference
                // release or reuse the connection, and it is skipped if invoke throws.
                ref.invoke(call);
                ref.done(call);
            }

            return;
        }
        catch (RuntimeException e)
        {
            // Runtime and remote exceptions are rethrown as they are. These clauses must stay
            // before the Exception clause, or these exceptions would be wrapped as well.
            throw e;
        } catch (RemoteException e)
        {
            throw e;
        } catch (Exception e)
        {
            // Any other checked exception is outside the declared throws clause, so it is wrapped
            // in UnexpectedException, which is itself a RemoteException.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * @param queryId query ID
     * @throws RemoteException java.rmi.RemoteException If remote call failed
     */
    public void queryCompleted(RmiSession session, long queryId) throws RemoteException
    {
        try
        {
            if (reflectionAvailable)
                ref.invoke(this, queryCompletedMethod, new Object[] { session, new Long(queryId) }, -6009894322090949656L);
            else
            {
                // queryCompleted is entry 1 and marshals only the session and the primitive
                // queryId.
                RemoteCall call = ref.newCall(this, operations, 1, 7184830705046793775L);
                try
                {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(session);
                    out.writeLong(queryId);
                } catch (IOException e)
                {
                    throw new MarshalException("error marshalling arguments", e);
                }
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
     * @param control query control
     * @throws RemoteException java.rmi.RemoteException If remote call failed
     */
    public void queryRestored(RmiSession session, QueryControl control) throws RemoteException
    {
        try
        {
            // Neither argument is primitive, so the Object[] needs no boxing.
            if (reflectionAvailable)
                ref.invoke(this, HelloWorld_Stub.queryRestoredMethod, new Object[] { session, control }, 3844453678941561104L);
            else
            {
                // Entry 2, with both the session and the QueryControl written as serialized
                // objects.
                RemoteCall call = ref.newCall(this, operations, 2, 7184830705046793775L);
                try
                {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(session);
                    out.writeObject(control);
                } catch (IOException e)
                {
                    throw new MarshalException("error marshalling arguments", e);
                }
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
     * Fetched results come here
     * @param queryId Query ID
     * @param fetchId Fetch ID
     * @param results input results data
     * @throws RemoteException java.rmi.RemoteException If remote call failed
     */
    public void resultsReceived(RmiSession session, long queryId, String fetchId, Result[] results) throws RemoteException
    {
        try
        {
            // Four arguments are packed, with only queryId boxed.
            if (reflectionAvailable)
                ref.invoke(this, resultsReceivedMethod, new Object[] { session, new Long(queryId), fetchId, results }, -4119232878946838855L);
            else
            {
                // Entry 3 of the operations table.
                RemoteCall call = ref.newCall(this, operations, 3, 7184830705046793775L);
                try
                {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(session);
                    out.writeLong(queryId);
                    // A null fetchId or a null results array is written as a null reference and
                    // does not fail marshalling.
                    out.writeObject(fetchId);
                    out.writeObject(results);
                } catch (IOException e)
                {
                    throw new MarshalException("error marshalling arguments", e);
                }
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

}
