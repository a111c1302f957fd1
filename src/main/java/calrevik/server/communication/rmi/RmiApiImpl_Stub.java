/*
 * Client-side proxy for the RmiApi remote interface: each interface method sends its arguments
 * through the inherited RemoteRef to the server object and hands back the reply. The static
 * initializer picks, once per class load, which of two call paths every method takes. If RemoteRef
 * offers the reflective four-argument invoke, it caches one Method per interface method, and calls
 * pass their arguments as an Object array. Otherwise each method opens a RemoteCall for its slot
 * in the operations table, writes its arguments in parameter order, invokes, reads any result and
 * then releases the call. All methods treat exceptions the same way: unchecked, remote and
 * declared application exceptions pass through unchanged, and any other checked exception is
 * wrapped in UnexpectedException.
 */
package calrevik.server.communication.rmi;

/**
 * Final stub class whose methods all go through the protected ref field inherited from the
 * RemoteObject superclass. Implementing RmiApi lets callers use it wherever the interface is
 * expected, and implementing Remote marks it for RMI. It holds no per-instance state besides ref,
 * so the shared statics below decide how every instance behaves.
 */
public final class RmiApiImpl_Stub
    extends java.rmi.server.RemoteStub
    implements calrevik.rmiapi.RmiApi, java.rmi.Remote
{
    /**
     * Operation table used only on the stream path: the array index is the operation number that
     * each method passes to newCall, from 0 for changeAccountPassword up to 27 for stopSearch. The
     * index has to match the one the receiving side expects for the same signature. Inserting,
     * removing or reordering an entry shifts every later index and sends calls to the wrong
     * operation. Each string is the method's signature, with overloads told apart only by their
     * parameter lists. In the listStoredQueryIds entry the array suffix of the return type follows
     * the parameter list.
     */
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("void changeAccountPassword(java.lang.String, java.lang.String, calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("void deleteStoredQuery(long, calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("calrevik.data.AccountSettings getAccountSettings(calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("java.lang.String getAuthCookie(calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("java.util.Properties getClientProperties()"),
	new java.rmi.server.Operation("java.lang.String getClientProperty(java.lang.String)"),
	new java.rmi.server.Operation("calrevik.data.DomainConfig getDomainHierarchy()"),
	new java.rmi.server.Operation("long getDomainsTimeStamp()"),
	new java.rmi.server.Operation("void getEmbeddedObject(calrevik.data.EmbeddedObjectReference, calrevik.data.BackendSettings, calrevik.rmiapi.RmiEmbeddedObjReceiver, java.lang.String, java.lang.String)"),
	new java.rmi.server.Operation("void getEmbeddedObject(calrevik.data.EmbeddedObjectReference, calrevik.data.BackendSettings, calrevik.rmiapi.RmiEmbeddedObjReceiver, calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("void getEmbeddedObject(calrevik.data.EmbeddedObjectReference, calrevik.rmiapi.RmiEmbeddedObjReceiver, java.lang.String, java.lang.String)"),
	new java.rmi.server.Operation("void getEmbeddedObject(calrevik.data.EmbeddedObjectReference, calrevik.rmiapi.RmiEmbeddedObjReceiver, calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("calrevik.util.ResourceManager getResourceManager(java.util.Locale)"),
	new java.rmi.server.Operation("long listStoredQueryIds(calrevik.rmiapi.RmiSession)[]"),
	new java.rmi.server.Operation("java.util.HashMap listStoredQueryInfos(calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("void loadStoredQueries(long[], calrevik.rmiapi.RmiResultReceiver, calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("void loadStoredQuery(long, calrevik.rmiapi.RmiResultReceiver, calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("calrevik.rmiapi.RmiSession login(java.lang.String, java.lang.String, java.lang.String, boolean)"),
	new java.rmi.server.Operation("calrevik.rmiapi.RmiSession login(java.lang.String, java.lang.String, boolean)"),
	new java.rmi.server.Operation("calrevik.rmiapi.RmiSession login(calrevik.data.Credential, java.lang.String, boolean)"),
	new java.rmi.server.Operation("void logout(calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("void prepareLogout(calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("void saveStoredQuery(calrevik.client.QueryControl, calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("void search(calrevik.data.Query, calrevik.data.BackendSettingsMap, calrevik.rmiapi.RmiResultReceiver, boolean, calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("void search(calrevik.data.Query, calrevik.rmiapi.RmiResultReceiver, boolean, calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("void setAccountSettings(calrevik.data.AccountSettings, calrevik.rmiapi.RmiSession)"),
	new java.rmi.server.Operation("void shutdownServer(java.lang.String)"),
	new java.rmi.server.Operation("void stopSearch(long, calrevik.rmiapi.RmiSession)")
    };
    
    /**
     * Stubs are Serializable through RemoteObject and travel in serialized form. A fixed
     * serialVersionUID keeps serialized stubs readable by builds of this class that carry the same
     * value, and changing it breaks that compatibility.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Flag read at the top of every method to choose between reflective invoke and the operation
     * table. Only the last statement of the static initializer sets it to true, after every lookup
     * has succeeded. A NoSuchMethodException at any point leaves it false, which is also a static
     * boolean's default.
     */
    private static boolean reflectionAvailable;
    /**
     * Cached RmiApi interface methods for the reflective path, one per operation and in table
     * order. Each is resolved by name plus its exact parameter types. If the initializer falls
     * back they stay null, or partly filled, and nothing reads them because the stream path never
     * touches them.
     */
    private static java.lang.reflect.Method changeAccountPasswordMethod;
    private static java.lang.reflect.Method deleteStoredQueryMethod;
    private static java.lang.reflect.Method getAccountSettingsMethod;
    private static java.lang.reflect.Method getAuthCookieMethod;
    private static java.lang.reflect.Method getClientPropertiesMethod;
    private static java.lang.reflect.Method getClientPropertyMethod;
    private static java.lang.reflect.Method getDomainHierarchyMethod;
    private static java.lang.reflect.Method getDomainsTimeStampMethod;
    /**
     * The four getEmbeddedObject overloads share one name, so each field's suffix records which
     * parameter list it was resolved with. "Settings" means a BackendSettings parameter is
     * present. "Strings" means user name and password strings close the list, and "Session" means
     * an RmiSession closes it.
     */
    private static java.lang.reflect.Method getEmbeddedObjectWithSettingsStringsMethod;
    private static java.lang.reflect.Method getEmbeddedObjectWithSettingsSessionMethod;
    private static java.lang.reflect.Method getEmbeddedObjectWithReceiverStringsMethod;
    private static java.lang.reflect.Method getEmbeddedObjectWithReceiverSessionMethod;
    private static java.lang.reflect.Method getResourceManagerMethod;
    private static java.lang.reflect.Method listStoredQueryIdsMethod;
    private static java.lang.reflect.Method listStoredQueryInfosMethod;
    private static java.lang.reflect.Method loadStoredQueriesMethod;
    private static java.lang.reflect.Method loadStoredQueryMethod;
    /**
     * Three login overloads: loginWithDomainMethod takes user, password, domain and a boolean;
     * loginMethod takes user, password and a boolean; loginWithCredentialMethod takes a
     * Credential, a domain string and a boolean.
     */
    private static java.lang.reflect.Method loginWithDomainMethod;
    private static java.lang.reflect.Method loginMethod;
    private static java.lang.reflect.Method loginWithCredentialMethod;
    private static java.lang.reflect.Method logoutMethod;
    private static java.lang.reflect.Method prepareLogoutMethod;
    private static java.lang.reflect.Method saveStoredQueryMethod;
    /**
     * The two search overloads differ only in whether a BackendSettingsMap follows the Query.
     * searchWithBackendSettingsMethod is the five-parameter form and searchMethod the
     * four-parameter form.
     */
    private static java.lang.reflect.Method searchWithBackendSettingsMethod;
    private static java.lang.reflect.Method searchMethod;
    private static java.lang.reflect.Method setAccountSettingsMethod;
    private static java.lang.reflect.Method shutdownServerMethod;
    private static java.lang.reflect.Method stopSearchMethod;
    
    /**
     * No-argument constructor that only delegates to RemoteStub. Every method dereferences ref, so
     * a stub built this way needs a remote reference in place before any interface method is
     * called.
     */
    public RmiApiImpl_Stub() {
	super();
    }
    
    /**
     * Normal constructor: the given RemoteRef is stored by the superclass as ref, and every call
     * below is routed through it. The reference decides which server object and connection a call
     * reaches.
     */
    public RmiApiImpl_Stub(java.rmi.server.RemoteRef ref) {
	super(ref);
    }

    /**
     * Opnum 0. On the reflective path the three arguments go in an Object array in parameter
     * order, and the long literal is this method's own hash that identifies the operation to the
     * server. On the stream path the same arguments are written one by one. There is no return
     * value, so the call is released right after invoke. ChangePwdException and RmiApiException
     * are the declared application exceptions and are rethrown as they arrive.
     */
    public void changeAccountPassword(java.lang.String oldPassword, java.lang.String newPassword, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.ChangePwdException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		// RemoteRef.invoke is declared to throw Exception, which is why the generic catch at the
		// end of the method is needed at all. The result of this call is ignored because the
		// method is void.
		ref.invoke(this, changeAccountPasswordMethod, new Object[] {oldPassword, newPassword, session}, -5029943483280708006L);
	    } else {
		// The last argument of newCall is the interface hash, and every method in this class
		// passes the same value. Only the operation number, here 0, differs from method to method.
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 0, -6340916151549210508L);
		try {
		    // Arguments must be written in exactly the order and with exactly the write methods
		    // the receiving side reads them. Swapping two writeObject calls would hand the old
		    // password to the new-password slot without any error.
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(oldPassword);
		    out.writeObject(newPassword);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    // MarshalException is a RemoteException, so it is rethrown unchanged by the
		    // RemoteException catch below instead of being wrapped again.
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		// invoke(call) sends the written arguments and waits for the reply. A failure reported by
		// the server surfaces here as a thrown exception. done then releases the call once the
		// reply has been handled.
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.ChangePwdException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    // Anything left at this point is a checked exception that the method's throws clause does
	    // not allow, such as one from an out-of-date server interface. It is wrapped in
	    // UnexpectedException, a RemoteException subclass, so callers see it as a remote failure.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Class objects are cached for the static initializer. Each is filled on first use through the
     * pattern "field != null ? field : (field = classForName(name))", so a repeated type such as
     * String or RmiSession is looked up once. Static fields start as null, which makes that first
     * resolution happen. Only the initializer reads or writes these fields.
     */
    static java.lang.Class remoteRefClass;
    static java.lang.Class remoteClass;
    static java.lang.Class methodClass;
    static java.lang.Class objectArrayClass;
    static java.lang.Class rmiApiClass;
    static java.lang.Class stringClass;
    static java.lang.Class rmiSessionClass;
    static java.lang.Class embeddedObjectReferenceClass;
    static java.lang.Class backendSettingsClass;
    static java.lang.Class rmiEmbeddedObjReceiverClass;
    static java.lang.Class localeClass;
    static java.lang.Class longArrayClass;
    static java.lang.Class rmiResultReceiverClass;
    static java.lang.Class credentialClass;
    static java.lang.Class queryControlClass;
    static java.lang.Class queryClass;
    static java.lang.Class backendSettingsMapClass;
    static java.lang.Class accountSettingsClass;
    // Use the reflective RemoteRef.invoke when it exists; otherwise calls go through the operation table.
    static {
	try {
	    // RemoteRef is the type whose method list is probed. The reflective invoke is a member of
	    // RemoteRef itself, not of the stub.
	    java.lang.Class cl = (remoteRefClass != null ? remoteRefClass : (remoteRefClass = classForName("java.rmi.server.RemoteRef")));
	    // The looked-up Method is thrown away: this line exists only to raise
	    // NoSuchMethodException when RemoteRef lacks invoke(Remote, Method, Object[], long). That
	    // exception skips every lookup below and leaves reflectionAvailable false.
	    // "[Ljava.lang.Object;" is the JVM name for Object[], and long.class is the primitive
	    // long.
	    cl.getMethod("invoke", new java.lang.Class[] { remoteClass != null ? remoteClass : (remoteClass = classForName("java.rmi.Remote")), methodClass != null ? methodClass : (methodClass = classForName("java.lang.reflect.Method")), objectArrayClass != null ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;")), long.class });
	    // From here on cl is the RmiApi interface, so the cached Method objects are the
	    // interface's own declarations.
	    cl = (rmiApiClass != null ? rmiApiClass : (rmiApiClass = classForName("calrevik.rmiapi.RmiApi")));
	    // Each parameter array must match the interface signature exactly. A type that differs by
	    // even one parameter makes getMethod throw NoSuchMethodException, and that turns off the
	    // reflective path for all methods, not just this one.
	    changeAccountPasswordMethod
		= cl.getMethod("changeAccountPassword", new java.lang.Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    // Long.TYPE is the primitive long class, not java.lang.Long. Looking up with the wrapper
	    // type would not match a method declared with a long parameter and would fail.
	    deleteStoredQueryMethod
		= cl.getMethod("deleteStoredQuery", new java.lang.Class[] { java.lang.Long.TYPE, rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    getAccountSettingsMethod
		= cl.getMethod("getAccountSettings", new java.lang.Class[] { rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    getAuthCookieMethod
		= cl.getMethod("getAuthCookie", new java.lang.Class[] { rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    // No-argument methods are looked up with an empty parameter array. When called, they pass
	    // null as the argument array to invoke.
	    getClientPropertiesMethod
		= cl.getMethod("getClientProperties", new java.lang.Class[] {  });
	    getClientPropertyMethod
		= cl.getMethod("getClientProperty", new java.lang.Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) });
	    getDomainHierarchyMethod
		= cl.getMethod("getDomainHierarchy", new java.lang.Class[] {  });
	    getDomainsTimeStampMethod
		= cl.getMethod("getDomainsTimeStamp", new java.lang.Class[] {  });
	    // The first of four lookups of the same name: only the parameter arrays tell the overloads
	    // apart. This one is reference, backend settings, receiver and two strings, matching
	    // operations index 8.
	    getEmbeddedObjectWithSettingsStringsMethod
		= cl.getMethod("getEmbeddedObject", new java.lang.Class[] { embeddedObjectReferenceClass != null ? embeddedObjectReferenceClass : (embeddedObjectReferenceClass = classForName("calrevik.data.EmbeddedObjectReference")), backendSettingsClass != null ? backendSettingsClass : (backendSettingsClass = classForName("calrevik.data.BackendSettings")), rmiEmbeddedObjReceiverClass != null ? rmiEmbeddedObjReceiverClass : (rmiEmbeddedObjReceiverClass = classForName("calrevik.rmiapi.RmiEmbeddedObjReceiver")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) });
	    getEmbeddedObjectWithSettingsSessionMethod
		= cl.getMethod("getEmbeddedObject", new java.lang.Class[] { embeddedObjectReferenceClass != null ? embeddedObjectReferenceClass : (embeddedObjectReferenceClass = classForName("calrevik.data.EmbeddedObjectReference")), backendSettingsClass != null ? backendSettingsClass : (backendSettingsClass = classForName("calrevik.data.BackendSettings")), rmiEmbeddedObjReceiverClass != null ? rmiEmbeddedObjReceiverClass : (rmiEmbeddedObjReceiverClass = classForName("calrevik.rmiapi.RmiEmbeddedObjReceiver")), rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    getEmbeddedObjectWithReceiverStringsMethod
		= cl.getMethod("getEmbeddedObject", new java.lang.Class[] { embeddedObjectReferenceClass != null ? embeddedObjectReferenceClass : (embeddedObjectReferenceClass = classForName("calrevik.data.EmbeddedObjectReference")), rmiEmbeddedObjReceiverClass != null ? rmiEmbeddedObjReceiverClass : (rmiEmbeddedObjReceiverClass = classForName("calrevik.rmiapi.RmiEmbeddedObjReceiver")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) });
	    getEmbeddedObjectWithReceiverSessionMethod
		= cl.getMethod("getEmbeddedObject", new java.lang.Class[] { embeddedObjectReferenceClass != null ? embeddedObjectReferenceClass : (embeddedObjectReferenceClass = classForName("calrevik.data.EmbeddedObjectReference")), rmiEmbeddedObjReceiverClass != null ? rmiEmbeddedObjReceiverClass : (rmiEmbeddedObjReceiverClass = classForName("calrevik.rmiapi.RmiEmbeddedObjReceiver")), rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    getResourceManagerMethod
		= cl.getMethod("getResourceManager", new java.lang.Class[] { localeClass != null ? localeClass : (localeClass = classForName("java.util.Locale")) });
	    listStoredQueryIdsMethod
		= cl.getMethod("listStoredQueryIds", new java.lang.Class[] { rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    listStoredQueryInfosMethod
		= cl.getMethod("listStoredQueryInfos", new java.lang.Class[] { rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    // "[J" is the JVM name for the long[] class, matching the long[] parameter of
	    // loadStoredQueries. The single-id loadStoredQuery below uses Long.TYPE instead.
	    loadStoredQueriesMethod
		= cl.getMethod("loadStoredQueries", new java.lang.Class[] { longArrayClass != null ? longArrayClass : (longArrayClass = classForName("[J")), rmiResultReceiverClass != null ? rmiResultReceiverClass : (rmiResultReceiverClass = classForName("calrevik.rmiapi.RmiResultReceiver")), rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    loadStoredQueryMethod
		= cl.getMethod("loadStoredQuery", new java.lang.Class[] { java.lang.Long.TYPE, rmiResultReceiverClass != null ? rmiResultReceiverClass : (rmiResultReceiverClass = classForName("calrevik.rmiapi.RmiResultReceiver")), rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    // The three login overloads are resolved by their parameter lists. Boolean.TYPE is the
	    // primitive boolean class, the same as boolean.class.
	    loginWithDomainMethod
		= cl.getMethod("login", new java.lang.Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), java.lang.Boolean.TYPE });
	    loginMethod
		= cl.getMethod("login", new java.lang.Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), java.lang.Boolean.TYPE });
	    loginWithCredentialMethod
		= cl.getMethod("login", new java.lang.Class[] { credentialClass != null ? credentialClass : (credentialClass = classForName("calrevik.data.Credential")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), java.lang.Boolean.TYPE });
	    logoutMethod
		= cl.getMethod("logout", new java.lang.Class[] { rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    prepareLogoutMethod
		= cl.getMethod("prepareLogout", new java.lang.Class[] { rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    saveStoredQueryMethod
		= cl.getMethod("saveStoredQuery", new java.lang.Class[] { queryControlClass != null ? queryControlClass : (queryControlClass = classForName("calrevik.client.QueryControl")), rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    searchWithBackendSettingsMethod
		= cl.getMethod("search", new java.lang.Class[] { queryClass != null ? queryClass : (queryClass = classForName("calrevik.data.Query")), backendSettingsMapClass != null ? backendSettingsMapClass : (backendSettingsMapClass = classForName("calrevik.data.BackendSettingsMap")), rmiResultReceiverClass != null ? rmiResultReceiverClass : (rmiResultReceiverClass = classForName("calrevik.rmiapi.RmiResultReceiver")), java.lang.Boolean.TYPE, rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    searchMethod
		= cl.getMethod("search", new java.lang.Class[] { queryClass != null ? queryClass : (queryClass = classForName("calrevik.data.Query")), rmiResultReceiverClass != null ? rmiResultReceiverClass : (rmiResultReceiverClass = classForName("calrevik.rmiapi.RmiResultReceiver")), java.lang.Boolean.TYPE, rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    setAccountSettingsMethod
		= cl.getMethod("setAccountSettings", new java.lang.Class[] { accountSettingsClass != null ? accountSettingsClass : (accountSettingsClass = classForName("calrevik.data.AccountSettings")), rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    shutdownServerMethod
		= cl.getMethod("shutdownServer", new java.lang.Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) });
	    stopSearchMethod
		= cl.getMethod("stopSearch", new java.lang.Class[] { java.lang.Long.TYPE, rmiSessionClass != null ? rmiSessionClass : (rmiSessionClass = classForName("calrevik.rmiapi.RmiSession")) });
	    // This line runs only if all 28 lookups and the invoke probe succeeded. So the reflective
	    // path is never enabled while some Method field is still unresolved.
	    reflectionAvailable = true;
	} catch (NoSuchMethodException e) {
	    reflectionAvailable = false;
	} 
    }
    
    /**
     * Resolves a class by name with Class.forName. The checked ClassNotFoundException becomes the
     * unchecked NoClassDefFoundError, carrying the original message, so the helper can sit inside
     * the field-assigning expressions of the static initializer.
     */
    static java.lang.Class classForName(java.lang.String className) {
	try {
	    return java.lang.Class.forName(className);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	} 
    }
    
    /**
     * Opnum 1. The primitive queryId has to be boxed into a Long for the reflective path's Object
     * array. The stream path writes it with writeLong instead, so the receiving side reads a raw
     * long there. The call has no result and is released right after invoke.
     */
    public void deleteStoredQuery(long queryId, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		// Boxing here also means the id travels as a Long object inside the argument array, which
		// reflective dispatch unboxes to match the long parameter.
		ref.invoke(this, deleteStoredQueryMethod, new Object[] {new java.lang.Long(queryId), session}, -8065738121806753193L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 1, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    // writeLong is used instead of writeObject so the stream carries the primitive,
		    // matching how the other side reads a long parameter. Switching to writeObject would
		    // break the wire format.
		    out.writeLong(queryId);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 2, the first method with a return value. Both paths cast the reply to AccountSettings.
     * A reply of another type throws ClassCastException, a RuntimeException that the first catch
     * rethrows unchanged. On the stream path the reply is read from the call's input stream after
     * invoke returns.
     */
    public calrevik.data.AccountSettings getAccountSettings(calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		return (calrevik.data.AccountSettings) ref.invoke(this, getAccountSettingsMethod, new Object[] {session}, -5056313205374565248L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 2, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    // The result can be read only after invoke(call) has returned, because the input
		    // stream carries the server's reply.
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (calrevik.data.AccountSettings) result;
		} catch (java.io.IOException e) {
		    // Both an I/O failure and a class the local side cannot load while reading the reply
		    // are reported as UnmarshalException. That is a RemoteException, so the outer catch
		    // passes it through.
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 3, returning a String. It follows the same send, invoke, read and release order as
     * getAccountSettings, with the session as the only argument. A null reply reaches the caller
     * as null, since casting null to String succeeds.
     */
    public java.lang.String getAuthCookie(calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		return (java.lang.String) ref.invoke(this, getAuthCookieMethod, new Object[] {session}, 6819835023964320673L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 3, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (java.lang.String) result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 4, with no parameters. The reflective path passes null as the argument array. The
     * stream path never calls getOutputStream and goes straight to invoke. Only RemoteException is
     * declared, so there is no application-exception catch, and any other checked exception is
     * wrapped in UnexpectedException.
     */
    public java.util.Properties getClientProperties() throws java.rmi.RemoteException {
	try {
	    if (reflectionAvailable) {
		// null stands for "no arguments" for the reflective invoke, matching the empty parameter
		// array used when getClientPropertiesMethod was looked up.
		return (java.util.Properties) ref.invoke(this, getClientPropertiesMethod, null, -2552357731591556548L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 4, -6340916151549210508L);
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (java.util.Properties) result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 5. The single key is sent with writeObject, so a null key is marshalled as null, and
     * the reply is cast to String. Like getClientProperties it declares only RemoteException, so
     * server-side application exceptions reach the caller wrapped in UnexpectedException.
     */
    public java.lang.String getClientProperty(java.lang.String key) throws java.rmi.RemoteException {
	try {
	    if (reflectionAvailable) {
		return (java.lang.String) ref.invoke(this, getClientPropertyMethod, new Object[] {key}, -8135800127843881273L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 5, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(key);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (java.lang.String) result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 6, with no arguments and a DomainConfig result. As in getClientProperties, the stream
     * path skips writing arguments and reads the reply straight after invoke.
     */
    public calrevik.data.DomainConfig getDomainHierarchy() throws java.rmi.RemoteException {
	try {
	    if (reflectionAvailable) {
		return (calrevik.data.DomainConfig) ref.invoke(this, getDomainHierarchyMethod, null, -3957459731538773720L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 6, -6340916151549210508L);
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (calrevik.data.DomainConfig) result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 7, returning a primitive long. The reflective invoke returns the value boxed as a
     * Long, which is unboxed here. The stream path reads the raw value with readLong. For example,
     * a reply of 42 arrives as Long 42 on one path and as eight raw bytes read back as 42 on the
     * other.
     */
    public long getDomainsTimeStamp() throws java.rmi.RemoteException {
	try {
	    if (reflectionAvailable) {
		return ((java.lang.Long) ref.invoke(this, getDomainsTimeStampMethod, null, -3367737482227715585L)).longValue();
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 7, -6340916151549210508L);
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    // readLong reads a primitive and never resolves a class, so, unlike the
		    // object-returning methods, only IOException needs catching here.
		    long result = in.readLong();
		    return result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 8: reference, backend settings, receiver, user name and password, in that order on
     * both paths. LoginException is declared besides RmiApiException, and both are rethrown
     * unchanged. The method is void, so the call is released as soon as invoke returns.
     */
    public void getEmbeddedObject(calrevik.data.EmbeddedObjectReference reference, calrevik.data.BackendSettings settings, calrevik.rmiapi.RmiEmbeddedObjReceiver receiver, java.lang.String userName, java.lang.String password) throws java.rmi.RemoteException, calrevik.rmiapi.LoginException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, getEmbeddedObjectWithSettingsStringsMethod, new Object[] {reference, settings, receiver, userName, password}, 6824520255801596789L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 8, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(reference);
		    out.writeObject(settings);
		    // The receiver argument is written like any other object. How it arrives on the other
		    // side depends on the type that RmiEmbeddedObjReceiver and the passed instance have
		    // under RMI marshalling.
		    out.writeObject(receiver);
		    out.writeObject(userName);
		    out.writeObject(password);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.LoginException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 9: same as the previous overload, except that an RmiSession replaces the user name and
     * password. Only RmiApiException is declared here, so a LoginException thrown on the server
     * would be wrapped in UnexpectedException.
     */
    public void getEmbeddedObject(calrevik.data.EmbeddedObjectReference reference, calrevik.data.BackendSettings settings, calrevik.rmiapi.RmiEmbeddedObjReceiver receiver, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, getEmbeddedObjectWithSettingsSessionMethod, new Object[] {reference, settings, receiver, session}, 6136761958853991233L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 9, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(reference);
		    out.writeObject(settings);
		    out.writeObject(receiver);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 10: no BackendSettings, and the user name and password follow the receiver.
     * LoginException and RmiApiException are declared and rethrown unchanged, as in the opnum 8
     * overload.
     */
    public void getEmbeddedObject(calrevik.data.EmbeddedObjectReference reference, calrevik.rmiapi.RmiEmbeddedObjReceiver receiver, java.lang.String userName, java.lang.String password) throws java.rmi.RemoteException, calrevik.rmiapi.LoginException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, getEmbeddedObjectWithReceiverStringsMethod, new Object[] {reference, receiver, userName, password}, 2802767904957557464L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 10, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(reference);
		    out.writeObject(receiver);
		    out.writeObject(userName);
		    out.writeObject(password);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.LoginException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 11, the shortest getEmbeddedObject overload: reference, receiver and session. It
     * follows the void pattern, so the call is released right after invoke.
     */
    public void getEmbeddedObject(calrevik.data.EmbeddedObjectReference reference, calrevik.rmiapi.RmiEmbeddedObjReceiver receiver, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, getEmbeddedObjectWithReceiverSessionMethod, new Object[] {reference, receiver, session}, -2703799316744270510L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 11, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(reference);
		    out.writeObject(receiver);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 12. The Locale is sent and the reply is cast to ResourceManager. Both the reflective
     * and the stream path declare RmiApiException, which is rethrown as it arrives.
     */
    public calrevik.util.ResourceManager getResourceManager(java.util.Locale locale) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		return (calrevik.util.ResourceManager) ref.invoke(this, getResourceManagerMethod, new Object[] {locale}, -5352617651610927811L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 12, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(locale);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (calrevik.util.ResourceManager) result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 13. Although the result is a primitive array, it is read with readObject and cast to
     * long[], because arrays travel as objects. A single long, as in getDomainsTimeStamp, is read
     * with readLong instead.
     */
    public long[] listStoredQueryIds(calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		return (long[]) ref.invoke(this, listStoredQueryIdsMethod, new Object[] {session}, -6911711405527096715L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 13, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (long[]) result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 14. The reply is cast to a raw HashMap. Nothing here checks the types of its keys or
     * values, so callers that cast entries find mismatches only when they use them.
     */
    public java.util.HashMap listStoredQueryInfos(calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		return (java.util.HashMap) ref.invoke(this, listStoredQueryInfosMethod, new Object[] {session}, -6917811412608182150L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 14, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (java.util.HashMap) result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 15. The id array goes out with writeObject, since an array is an object, and is passed
     * unchanged in the reflective argument array. Compare loadStoredQuery, which boxes or
     * writeLongs its single id. The call has no result.
     */
    public void loadStoredQueries(long[] queryIds, calrevik.rmiapi.RmiResultReceiver receiver, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, loadStoredQueriesMethod, new Object[] {queryIds, receiver, session}, -544761832198426076L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 15, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(queryIds);
		    out.writeObject(receiver);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 16. The single id is boxed into a Long for the reflective path and written with
     * writeLong on the stream path. The receiver and session follow in parameter order.
     */
    public void loadStoredQuery(long queryId, calrevik.rmiapi.RmiResultReceiver receiver, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, loadStoredQueryMethod, new Object[] {new java.lang.Long(queryId), receiver, session}, -7824431495802817224L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 16, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeLong(queryId);
		    out.writeObject(receiver);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 17. The force flag is boxed into a Boolean for the reflective path and written with
     * writeBoolean on the stream path. The reply is cast to RmiSession, the object that most of
     * the other methods take as their last argument. Besides RemoteException, only LoginException
     * is declared.
     */
    public calrevik.rmiapi.RmiSession login(java.lang.String userName, java.lang.String password, java.lang.String domain, boolean force) throws java.rmi.RemoteException, calrevik.rmiapi.LoginException {
	try {
	    if (reflectionAvailable) {
		return (calrevik.rmiapi.RmiSession) ref.invoke(this, loginWithDomainMethod, new Object[] {userName, password, domain, new java.lang.Boolean(force)}, 9118171232372514282L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 17, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(userName);
		    out.writeObject(password);
		    out.writeObject(domain);
		    // writeBoolean puts the primitive on the stream after the three strings, matching the
		    // boolean's position as the last parameter.
		    out.writeBoolean(force);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (calrevik.rmiapi.RmiSession) result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.LoginException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 18: the same as the four-argument login without the domain string. The boolean stays
     * last on both paths, and the result is cast to RmiSession.
     */
    public calrevik.rmiapi.RmiSession login(java.lang.String userName, java.lang.String password, boolean force) throws java.rmi.RemoteException, calrevik.rmiapi.LoginException {
	try {
	    if (reflectionAvailable) {
		return (calrevik.rmiapi.RmiSession) ref.invoke(this, loginMethod, new Object[] {userName, password, new java.lang.Boolean(force)}, -5362859182698404044L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 18, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(userName);
		    out.writeObject(password);
		    out.writeBoolean(force);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (calrevik.rmiapi.RmiSession) result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.LoginException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 19. A Credential object replaces the user name and password. It is followed by the
     * domain string and the force flag, and the reply is cast to RmiSession.
     */
    public calrevik.rmiapi.RmiSession login(calrevik.data.Credential credential, java.lang.String domain, boolean force) throws java.rmi.RemoteException, calrevik.rmiapi.LoginException {
	try {
	    if (reflectionAvailable) {
		return (calrevik.rmiapi.RmiSession) ref.invoke(this, loginWithCredentialMethod, new Object[] {credential, domain, new java.lang.Boolean(force)}, -2646614728676756399L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 19, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(credential);
		    out.writeObject(domain);
		    out.writeBoolean(force);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object result = in.readObject();
		    return (calrevik.rmiapi.RmiSession) result;
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.LoginException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 20. Only the session is sent and nothing is returned. This stub imposes no order
     * between prepareLogout and logout; it sends whichever is called.
     */
    public void logout(calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, logoutMethod, new Object[] {session}, -2632876266047039981L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 20, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 21: the same void, session-only call shape as logout, under a separate operation
     * number and method hash.
     */
    public void prepareLogout(calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, prepareLogoutMethod, new Object[] {session}, -8392469611095291454L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 21, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 22. A QueryControl and the session are sent, and the call has no result. A
     * QueryControl that cannot be serialized fails inside the write step and surfaces as
     * MarshalException.
     */
    public void saveStoredQuery(calrevik.client.QueryControl queryControl, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, saveStoredQueryMethod, new Object[] {queryControl, session}, -3657533929588742190L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 22, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(queryControl);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 23, the five-argument search. The boolean is boxed for the reflective path. On the
     * stream path it is written with writeBoolean between the receiver and the session, matching
     * its position in the parameter list. The call is void.
     */
    public void search(calrevik.data.Query query, calrevik.data.BackendSettingsMap settingsMap, calrevik.rmiapi.RmiResultReceiver receiver, boolean flag, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, searchWithBackendSettingsMethod, new Object[] {query, settingsMap, receiver, new java.lang.Boolean(flag), session}, 5132967965560745546L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 23, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(query);
		    // The settings map sits between the query and the receiver. Its absence is all that
		    // separates this operation from opnum 24.
		    out.writeObject(settingsMap);
		    out.writeObject(receiver);
		    out.writeBoolean(flag);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 24: the same as the previous search without the BackendSettingsMap. The boolean is
     * again written in its own parameter position, third of four.
     */
    public void search(calrevik.data.Query query, calrevik.rmiapi.RmiResultReceiver receiver, boolean flag, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, searchMethod, new Object[] {query, receiver, new java.lang.Boolean(flag), session}, -7210608415934932196L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 24, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(query);
		    out.writeObject(receiver);
		    out.writeBoolean(flag);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 25. The settings and then the session are sent, and no result is read. It pairs with
     * getAccountSettings, opnum 2, which reads the settings back.
     */
    public void setAccountSettings(calrevik.data.AccountSettings settings, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, setAccountSettingsMethod, new Object[] {settings, session}, -3108961351841973526L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 25, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(settings);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 26. Unlike most operations this one takes no session: the only argument sent is the
     * key string, in either the reflective array or the call stream.
     */
    public void shutdownServer(java.lang.String shutdownKey) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, shutdownServerMethod, new Object[] {shutdownKey}, -6588700288291105142L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 26, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(shutdownKey);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Opnum 27, the last entry of the operations table. The search id is boxed for the reflective
     * path or written with writeLong, followed by the session, and the call has no result.
     */
    public void stopSearch(long searchId, calrevik.rmiapi.RmiSession session) throws java.rmi.RemoteException, calrevik.rmiapi.RmiApiException {
	try {
	    if (reflectionAvailable) {
		ref.invoke(this, stopSearchMethod, new Object[] {new java.lang.Long(searchId), session}, -3364772625087301358L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 27, -6340916151549210508L);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeLong(searchId);
		    out.writeObject(session);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException re) {
	    throw re;
	} catch (java.rmi.RemoteException re) {
	    throw re;
	} catch (calrevik.rmiapi.RmiApiException re) {
	    throw re;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
