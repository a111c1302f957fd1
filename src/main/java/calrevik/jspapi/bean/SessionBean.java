package calrevik.jspapi.bean;

import java.util.Hashtable;
import java.util.Random;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.jsp.PageContext;

import calrevik.client.ApplicationController;
import calrevik.client.BasicClient;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;

/**
 * This class handles the connection to the X-Trim server
 * for the current session.
 */
public class SessionBean implements HttpSessionBindingListener, BeanLifeCycle {

    /**
     * This lock is static, so it is shared by every session. It ensures that only one JSPConfig
     * and one ApplicationController end up stored in application scope.
     */
    private static Object lock = new Object();
    
	private BasicClient basicClient;
	
	// Names of the windows and frames used as keys for the action ids.
	public static final String MAIN_WINDOW = "main";
	public static final String CLUSTER_FRAME = "cluster";
	public static final String RESULT_FRAME = "result";
	public static final String AO_FRAMESET = "resultFrm";
	public static final String CONSULT_FRAME = "consult";
	public static final String QUICKVIEW_FRAME = "quickview";
	// Hashtable of the action ids for each component in the html
	private Hashtable actionIds = new Hashtable();
	/**
	 * Ids can be any int, including negative ones. Two components are not guaranteed to get
	 * different ids.
	 */
	private Random r = new Random();


    
  /**
   * Defines action to take when a binding is created. 
   * Gives the session a timeout of 1 hour when it has none.
   * 
   * @param event the binding event
   */
	public void valueBound(HttpSessionBindingEvent event) {
    	// Only a missing timeout (zero or negative) is replaced, here with 3600 s, which is one
    	// hour. A positive timeout that is already configured is kept.
    	if (event.getSession().getMaxInactiveInterval()<=0)
    	  event.getSession().setMaxInactiveInterval(3600);
	}

  /**
   * Defines action to take when a binding is destroyed. 
   * Disconnects the basic client.
   * 
   * @param event the binding event
   */
	public void valueUnbound(HttpSessionBindingEvent event) {
	  // Disconnect failures are swallowed. The field is cleared only when disconnect succeeds.
	  if (basicClient!=null) {
		  try {
			  basicClient.disconnect();
			  basicClient = null;
		  } catch (Exception e) {
		  }
	  }
	}

   /**
    * SessionBean initialization. Sets the controller stub & the localizationbean
    * 
    * @throws JSPApiException
    * @param context the page context
    */
    public void initialize(PageContext context) throws JSPApiException {
        ApplicationController ac = null;

        if (context == null) {
          throw new JSPApiInternalException("JSPError", "Invalid (null) object 'pagecontext' (i.e. javax.servlet.jsp.PageContext) in the JSP page.");
       }

       synchronized(lock) {
          // Retrieves jspConfig from application scope, create if necessary
          JSPConfig jspConfig = (JSPConfig) context.getAttribute("jspConfig", PageContext.APPLICATION_SCOPE);
          if (jspConfig == null) {
        	  jspConfig = new JSPConfig();
          }
          
          // This runs on every initialize, even when a JSPConfig already exists in application
          // scope.
          jspConfig.initializeConstants(context);
	      // store jspConfig in application scope
	      context.setAttribute("jspConfig", jspConfig, PageContext.APPLICATION_SCOPE);
	      
	      // Retrieves an application controller stub from application scope, or creates one.
	      // This is necessary for example to have main + result+ quickview share the
	      // same application controller.
	      ac = (ApplicationController) context.getAttribute("applicationController", PageContext.APPLICATION_SCOPE);
	      if (ac == null) {
	    	  ClientSettings clientSettings = new ClientSettings(context, jspConfig);
	    	  ac = new ApplicationController(clientSettings);
	    	  context.setAttribute("applicationController", ac, PageContext.APPLICATION_SCOPE);
	      }
      }
      
      // Retrieves a BasicClient stub from session scope, to avoid multiple controller
      // requests in the same login session. If one is not available, creates one.
      basicClient = (BasicClient) context.getAttribute("basicClient", PageContext.SESSION_SCOPE);
      // The client lives in session scope, so every SessionBean of the same session shares it.
      // This field only holds a reference to it.
      if (basicClient == null)
    	  try {
    	    basicClient = new BasicClient(ac);
    	  	context.setAttribute("basicClient", basicClient, PageContext.SESSION_SCOPE);
    	  } catch (Exception e) {
    		  throw JSPUtil.analyzeException(e, "InternalError", "Error while trying to create the RMI client (i.e. the controller)");
    	  }

      // The localization bean is created and initialized once per session, then reused from
      // session scope.
      LocalizationBean localizationBean = (LocalizationBean) context.getAttribute("localizationBean", PageContext.SESSION_SCOPE);
      if (localizationBean == null) {
        try {
          localizationBean = new LocalizationBean();
          localizationBean.initialize(context);
          context.setAttribute("localizationBean", localizationBean, PageContext.SESSION_SCOPE);
        } catch (Exception e) {
    	  throw JSPUtil.analyzeException(e, "InternalError", "Error while trying to initialize the localization)");
        }
      }
      
    }

    
    /**
     * This drops the reference without disconnecting. The client stays in session scope.
     */
    public void clean() {
    	basicClient = null;
    }
    
	/**
	* Defines the action ID for a certain component. 
	* Every component(identified by a string) can have max. 1 actionId.
	*/
   public void setActionId(String component, int actionId){
	 // Replaces any earlier id for the component. Hashtable rejects a null component with a
	 // NullPointerException.
	 actionIds.put(component, new Integer(actionId));
   }
    
	/**
	* Gets the action ID for a certain component. If none is present yet, it creates a new actionId.
	*
	* @param component the component you want the actionId of.
	* @return the actionId in integer form.
	*/
   public int getActionId(String component){
	 // The first call for a component creates a random id and remembers it. Later calls return
	 // that same id until setActionId replaces it.
	 Integer aI = (Integer) actionIds.get(component);
	 if(aI==null) {
	   int nextInt = r.nextInt();
	   setActionId(component, nextInt);
	   return nextInt;
	 }
	 else
		return aI.intValue();
  }

}
