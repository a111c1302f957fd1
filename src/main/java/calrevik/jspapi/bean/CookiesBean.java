package calrevik.jspapi.bean;

import java.util.ArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.client.BasicClient;
import calrevik.client.ClientException;
import calrevik.jspapi.JSPApiException;

/**
 *  Cookies values Handler for the ECIS application.
 * Accessors are named in accordance with style code.
 * This class provides standardized access to the ECIS_ cookies.
 * This class can be subclassed to customize the provided behaviour for your application.
*/

public class CookiesBean implements BeanLifeCycle
{

  /**
   * Null means no ECIS_ cookies are held. After initialize it is never an empty array.
   */
  Cookie[] cookies = null;
  /**
   * jspapi lifecycle spec: init the bean.
   * Loads the request cookies whose name starts with "ECIS_".
   */
  public void initialize(PageContext pageContext) throws JSPApiException{
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        BasicClient bc = JSPUtil.getBasicClient(pageContext);
        boolean useXpath = false;
        // If the check throws, cookies are handled as if Xpath were enabled.
        try {
          useXpath = !bc.isXpathDisabled();
        } catch (ClientException ex) {
            useXpath = true;

        }
        // With Xpath disabled, cookies stay null, so getValue returns null and send writes
        // nothing.
        if (useXpath){
           Cookie[] serverCookies = null;
           ArrayList ecisCookies = null;
           Cookie ecisCookie = null;
           serverCookies = req.getCookies();
           ecisCookies = new ArrayList();
           // getCookies() returns null when the request has no cookies
           for (int i=0; serverCookies != null && i < serverCookies.length; i++) {
             ecisCookie = serverCookies[i];
             if (ecisCookie.getName().startsWith("ECIS_")) ecisCookies.add(ecisCookie);
           }
           ecisCookies.trimToSize();
           if (!ecisCookies.isEmpty()){
               cookies = new Cookie[ ecisCookies.size() ] ;
               ecisCookies.toArray(cookies);
           } else {
               cookies = null;
           }
         }//end useXpath
         else cookies = null;
  }

  /**
   * sends back the cookies to the client.
   * This method should be called before closing the session.
   */
  public void send(PageContext pageContext) throws JSPApiException{
    HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
    if (pageContext != null && cookies != null){
      BasicClient bc = JSPUtil.getBasicClient(pageContext);
      boolean useXpath = false;
      try {
        useXpath = !bc.isXpathDisabled();
      } catch (ClientException ex) {
          useXpath = true;
      }
      if (useXpath){
        Cookie c = null;
        // Nothing is sent when cookies is null, for example after clean.
        for (int i = 0; i < cookies.length ; ++i){
           c = cookies[i];
           c.setPath("/");
           // Each cookie gets path "/" and a max age of 60*60*24*365 = 31,536,000 seconds, one
           // year.
           c.setMaxAge(60*60*24*365);
           res.addCookie(c);
        }
      }
    }
  }//end method


  /**
   * jspapi lifecycle spec: reset the bean state,
   * do NOT call it before sending back the cookies.
   */

   public void clean(){
    cookies = null;

 }

  /**
   * Test that the cookie support is possible.
   * @param pageContext the pageContext for the current view.
   * return true if cookies are supported on the client.
   */
  public boolean isCookieSupported(PageContext pageContext) throws JSPApiException
  {
    // Try to at least load them.
    clean();
    // Reloads from the request, so cookies added through setValue on this bean are discarded.
    initialize(pageContext);
    // Test by trying to read the first one available if supported.
    return (cookies!=null && cookies.length != 0 && cookies[0] != null && cookies[0].getValue() != null);
  }


  /** return the value of the cookie using its name.
    * return null if not found or if the cookies aren't supported.
    */
  public String getValue(String name){
    if (cookies != null){
      // Returns the first cookie whose name matches exactly, case included.
      for (int i=0; i < cookies.length; ++i)
      if (cookies[i].getName().equals(name))
        return cookies[i].getValue();
    }
    return null;
  }

 /** set the value for a certain cookie if it exists
   * or create a cookie for this name.
   */
  public void setValue(String name, String value){
    boolean bDone = false; // becomes true when found and modified
    if (cookies != null){
      // Only the first cookie with a matching name is updated.
      for (int i=0; i < cookies.length && !bDone; ++i){
        bDone = cookies[i].getName().equals(name);
        if (bDone) cookies[i].setValue(value);
      }
      if (!bDone){ // Cookie not found, then create and add it to the list.
        // The Cookie constructor can reject a name with IllegalArgumentException. Here that drops
        // the new value silently.
        try{ // Ignore any exception thrown during cookie creation, as at least one is already set.
          Cookie[] newCookies = new Cookie[cookies.length + 1];
          System.arraycopy(cookies, 0, newCookies, 0, cookies.length);
          newCookies[cookies.length] = new Cookie(name, value);
          cookies = new Cookie[newCookies.length];
          System.arraycopy(newCookies, 0, cookies, 0, newCookies.length);
        }catch(Exception e){}
      }
    } else { // No initialize was performed.
      // Here a rejected name throws to the caller, since there is no catch.
      cookies = new Cookie[1];
      cookies[0] = new Cookie(name, value);
    }
  }//end setValue


   //--------------------------------------------
   // the following set of method are here to
   // help the syntax of setting/getting the cookies that are standard
   //-------------------------------------------
   public String getAttribute(){
      return getValue("ECIS_preferredAttribute");
   }//end getAttribute

   public void setAttribute(String value){
      setValue("ECIS_preferredAttribute", value);
   }
   public String getDateCstrt(){
    return getValue("ECIS_dateConstraint");
    }


    public void setDateCstrt(String value){
      setValue("ECIS_dateConstraint", value);
    }
    public String getLastModified(){
      return getValue("ECIS_time");
    }

    public void setLastModified(){
      // Stores the current time in milliseconds as a decimal string.
      setValue("ECIS_time", String.valueOf(System.currentTimeMillis()));
    }
}
