package calrevik.securityapi.siteminder.client;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import calrevik.jspapi.bean.SessionBean;

/** <h2>Siteminder single sign on connector.</h2>
	<p>Checks for the existence of the siteminder cookie. If the session
	already holds the cookie's siteminder ticket and a session bean, the request is
	passed on along the filter chain, otherwise it is forwarded to
	<code>/siteminderLogin</code> together with the ticket and the user 
	name.</p>
	
	<p>The initialization parameters are:</p>
	<b>Parameters of the SSOFilter:</b>
	<pre>
		cookie: the name of the siteminder cookie
		userNameHeader: the name of the header containing the user name
	</pre>
*/
public final class SSOFilter implements Filter
{
	/** The filter configuration data. 
	*/
	private FilterConfig filterConfig;
	
	/** name of the siteminder cookie
	*/
	private String cookieName;

	/** if the siteminder passes the user name in a header, 
	then this field indicates the header's name 
	*/
	private String headerName;
	
	/** the session attribute holding the siteminder ticket
	*/
	public static final String SITEMINDER_TICKET = "SITEMINDER_TICKET";
	
	/** 	parameter indicating the name of the httpheader header containing 
		the logged in user.
	*/
	public static final String SM_USERDN_HEADER_INIT_PARAM = "userNameHeader";
	
	/**
	 * Tried in this order only when the configured header is absent; the first header present
	 * wins.
	 */
	private static final List fallbackUserHeaders =  Arrays.asList( 
		new String[] {"HTTP_SM_USER", "SM_USER", "sm-user" } );
		
/*////////////////////////////////////////////////////////////////////////
services			
////////////////////////////////////////////////////////////////////////*/	
	/** read cookie and header name from the init parameters.
	* @param parFilterConfig the initialization parameters
	*/
	public void init( FilterConfig parFilterConfig )
	{
		this.filterConfig = parFilterConfig;

		this.cookieName = this.filterConfig.getInitParameter( "cookie" );
		// Without init parameters the cookie is "SMSESSION" and the user header is "sm_user".
		if ( this.cookieName == null )
		{
			this.cookieName = "SMSESSION";
		}		
		this.headerName = this.filterConfig.getInitParameter( 
			SM_USERDN_HEADER_INIT_PARAM );
		if ( this.headerName == null )
		{
			this.headerName = "sm_user";
		}
	}
	

	public void destroy()
	{}
	

	/** passes the request on if the session is already logged in with the
	request's siteminder ticket, otherwise forwards the ticket and the user name to 
	the siteminder login servlet.
	* @param parRequest the arriving request.
	* @param parResponse the response object.
	* @param parChain the servlet chain that the request will be forwarded
	* @throws ServletException if the request has no siteminder cookie
	*/
	public void doFilter( ServletRequest parRequest, 
			ServletResponse parResponse, 
		    FilterChain parChain ) 
		throws IOException, ServletException
	{
		// find the siteminder cookie 
		//
		HttpServletRequest lHttpRequest = (HttpServletRequest)parRequest;
		String lTicket = null;
		Cookie[] lCookies = lHttpRequest.getCookies();
		// If several cookies carry the configured name, the last one wins; a request without
		// cookies gives a null array, which the loop condition covers.
		for ( int i = 0; lCookies != null && i < lCookies.length; i++ )
		{
			Cookie lCookie = lCookies[ i ];
			if ( lCookie.getName().equals( this.cookieName ) )
			{
				lTicket = lCookie.getValue();
			}
		}
		// A missing cookie fails the request outright instead of forwarding to the login servlet.
		if ( lTicket == null )
		{
			throw new javax.servlet.ServletException( "Siteminder plugin " +
			"is misconfigured, no cookie named " +
			this.cookieName + " found in the request." );
		}
		
		String lUserName = this.resolveUserName( lHttpRequest );
		
		// find out if we have already logged in with this ticket
		//
		HttpSession lSession = lHttpRequest.getSession( false );
		// getSession(false) creates no session, so without one both values stay null and the
		// request goes to the login servlet.
		String lSessionTicket = null; 
		SessionBean lSessionBean = null;
		if ( lSession != null )
		{
			lSessionTicket = 
				(String)lSession.getAttribute( SITEMINDER_TICKET );
			lSessionBean = 
				(SessionBean)lSession.getAttribute( "sessionBean" );
		}
		
		// A changed cookie value, a missing stored ticket or a missing session bean all force a
		// new login; only an exact ticket match with a bean continues the chain.
		if ( lSessionTicket == null || lSessionBean == null ||
			!lSessionTicket.equals( lTicket ) )
		{
			// SSOLogin reads these two attributes in doGet; they live only for this request.
			parRequest.setAttribute( SSOLogin.NEW_SITEMINDER_TICKET, lTicket );
			parRequest.setAttribute( SSOLogin.SITEMINDER_USER_NAME, lUserName );
			this.filterConfig.getServletContext().getRequestDispatcher( 
				"/siteminderLogin" ).forward( parRequest, parResponse );
		}
		else
		{
			parChain.doFilter( parRequest, parResponse );
		}
	}
	

	/** reads the user name from the configured header, falling back to the
	usual siteminder headers; empty if none is present.
	*/
	private String resolveUserName( HttpServletRequest parRequest )
	{
		// The configured header takes precedence over the fallbacks, and an empty value from it is
		// kept rather than replaced.
		String lRet = parRequest.getHeader( this.headerName );
		if ( lRet == null )
		{
			for ( Iterator it = fallbackUserHeaders.iterator(); it.hasNext(); )
			{
				lRet = parRequest.getHeader((String)it.next());
				if ( lRet != null )
				{
					break;
				}
			}
			if ( lRet == null )
			{
				// Empty rather than null, so SSOLogin always receives a user name attribute.
				lRet = "";
			}
		}
		return lRet;
	}

	
}
