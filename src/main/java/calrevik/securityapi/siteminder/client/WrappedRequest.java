/*
 * Wraps a request so that, for each backend name it was given, the parameter "<name>/accountLogin"
 * reads as "true", while every other call goes to the wrapped request. SSOLogin builds it when its
 * backend list is set and hands it to the JSP page context, so code reading parameters through
 * that context sees these account-login flags although the client never sent them. Lookup by name,
 * lookup by values and the list of names all share one backend array.
 */
package calrevik.securityapi.siteminder.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** Request wrapper that reports "<backend>/accountLogin" as "true" for
	each of the given backends and delegates everything else.
*/
class WrappedRequest extends javax.servlet.http.HttpServletRequestWrapper implements HttpServletRequest
{
	/**
	 * The same request handed to the superclass, kept typed as HttpServletRequest so the overrides
	 * can call it without casts.
	 */
	private final HttpServletRequest delegate;
	/**
	 * Held as given, so later changes by the caller show through; it must be non-null with
	 * non-null entries, since getParameterNames and containsValue walk it without checks.
	 */
	private String[] accountBackends;

	public WrappedRequest( HttpServletRequest parRequest, String[] backendNames )
	{
		super( parRequest );
		this.delegate = parRequest;
		this.accountBackends = backendNames;
	}


	/**
	 * Attributes stay on the wrapped request, so values set before wrapping, like the ticket and
	 * user name from SSOFilter, remain readable, and new ones are seen by the original too.
	 */
	public Object getAttribute( String name )
	{
		return this.delegate.getAttribute( name );
	}

	
	public Enumeration getAttributeNames()
	{
		return this.delegate.getAttributeNames();
	}

	
	public String getCharacterEncoding()
	{
		return this.delegate.getCharacterEncoding();
	}

	
	public void setCharacterEncoding( String env )
		throws UnsupportedEncodingException
	{
		this.delegate.setCharacterEncoding( env );
	}

	
	public int getContentLength()
	{
		return this.delegate.getContentLength();
	}

	
	public String getContentType()
	{
		return this.delegate.getContentType();
	}

	
	public ServletInputStream getInputStream()
		throws IOException
	{
		return this.delegate.getInputStream();
	}


	/**
	 * Takes the text before the first "/accountLogin" and checks it against the backend list; e.g.
	 * with backends {"crm"}, "crm/accountLogin" gives prefix "crm" and true, while
	 * "erp/accountLogin" gives false. The marker need not end the name, so "crm/accountLoginX"
	 * also yields true.
	 */
	boolean isBackendWithAccountLogin( String delegatedParameterName )
	{
		// A null name throws NullPointerException here.
		int i = delegatedParameterName.indexOf( "/accountLogin" );
		if ( i < 0 )
		{
			return false;
		}
		String lName = delegatedParameterName.substring( 0, i );
		boolean lIncluded = this.containsValue( accountBackends, lName );

		return lIncluded;
	}

	
	/**
	 * A synthetic flag takes precedence over any real value the client sent under the same name.
	 */
	public String getParameter( String name )
	{
		if ( this.isBackendWithAccountLogin( name ))
		{
			return "true";
		}
		else
		{
			return this.delegate.getParameter( name );
		}
	}

	
	/**
	 * Returns the wrapped request's own map, so the synthetic flags do not appear in it.
	 */
	public Map getParameterMap()
	{
		return this.delegate.getParameterMap();
	}

	
	/**
	 * Lists the real names first, then one "<backend>/accountLogin" per backend in array order;
	 * e.g. real names {"user"} with backends {"crm","erp"} yield user, crm/accountLogin,
	 * erp/accountLogin. A flag name the client also sent appears twice.
	 */
	public Enumeration getParameterNames()
	{
		Enumeration lOriginalParameterNames =
			this.delegate.getParameterNames();
		Vector lParameterNames = new Vector();
		
		while ( lOriginalParameterNames.hasMoreElements() )
		{
			String lName = (String)lOriginalParameterNames.nextElement();
			lParameterNames.add( lName );
		}
		for ( int i = 0; i < this.accountBackends.length; i++ )
		{
			String lBackendName = this.accountBackends[ i ];
			lParameterNames.add( lBackendName + "/accountLogin" );
		}
		return lParameterNames.elements();
	}

	
	/**
	 * Matches getParameter: a synthetic flag comes back as a one-element array holding "true".
	 */
	public String[] getParameterValues( String name )
	{
		if ( this.isBackendWithAccountLogin( name ))
		{
			return new String[]{ "true" };
		}
		else
		{
			return this.delegate.getParameterValues( name );
		}
	}

	
	/**
	 * Linear, case-sensitive search; an empty array gives false.
	 */
	private boolean containsValue( String[] array, String element )
	{
		boolean lRet = false;
		for ( int i = 0; i < array.length; i++ )
		{
			String s = array[ i ];
			if ( s.equals( element ))
			{
				lRet = true;
				break;
			}
		}
		return lRet;
	}

	
	public String getProtocol()
	{
		return this.delegate.getProtocol();
	}

	
	public String getScheme()
	{
		return this.delegate.getScheme();
	}

	
	public String getServerName()
	{
		return this.delegate.getServerName();
	}

	
	public int getServerPort()
	{
		return this.delegate.getServerPort();
	}

	
	public BufferedReader getReader()
		throws IOException
	{
		return this.delegate.getReader();
	}

	
	public String getRemoteAddr()
	{
		return this.delegate.getRemoteAddr();
	}

	
	public String getRemoteHost()
	{
		return this.delegate.getRemoteHost();
	}

	
	public void setAttribute( String name, Object o )
	{
		this.delegate.setAttribute( name, o );
	}

	
	public void removeAttribute( String name )
	{
		this.delegate.removeAttribute( name );
	}

	
	public Locale getLocale()
	{
		return this.delegate.getLocale();
	}

	
	public Enumeration getLocales()
	{
		return this.delegate.getLocales();
	}

	
	public boolean isSecure()
	{
		return this.delegate.isSecure();
	}

	
	public RequestDispatcher getRequestDispatcher( String path )
	{
		return this.delegate.getRequestDispatcher( path );
	}

	
	public String getRealPath( String path )
	{
		return this.delegate.getRealPath( path );
	}

	
	public int getRemotePort()
	{
		return this.delegate.getRemotePort();
	}

	
	public String getLocalName()
	{
		return this.delegate.getLocalName();
	}

	
	public String getLocalAddr()
	{
		return this.delegate.getLocalAddr();
	}

	
	public int getLocalPort()
	{
		return this.delegate.getLocalPort();
	}

	
	public String getAuthType()
	{
		return this.delegate.getAuthType();
	}

	
	public Cookie[] getCookies()
	{
		return this.delegate.getCookies();
	}

	
	public long getDateHeader( String name )
	{
		return this.delegate.getDateHeader( name );
	}

	
	public String getHeader( String name )
	{
		return this.delegate.getHeader( name );
	}

	
	public Enumeration getHeaders( String name )
	{
		return this.delegate.getHeaders( name );
	}

	
	public Enumeration getHeaderNames()
	{
		return this.delegate.getHeaderNames();
	}

	
	public int getIntHeader( String name )
	{
		return this.delegate.getIntHeader( name );
	}

	
	public String getMethod()
	{
		return this.delegate.getMethod();
	}

	
	public String getPathInfo()
	{
		return this.delegate.getPathInfo();
	}

	
	public String getPathTranslated()
	{
		return this.delegate.getPathTranslated();
	}

	
	public String getContextPath()
	{
		return this.delegate.getContextPath();
	}

	
	public String getQueryString()
	{
		return this.delegate.getQueryString();
	}

	
	public String getRemoteUser()
	{
		return this.delegate.getRemoteUser();
	}

	
	public boolean isUserInRole( String role )
	{
		return this.delegate.isUserInRole( role );
	}

	
	public Principal getUserPrincipal()
	{
		return this.delegate.getUserPrincipal();
	}

	
	public String getRequestedSessionId()
	{
		return this.delegate.getRequestedSessionId();
	}

	
	public String getRequestURI()
	{
		return this.delegate.getRequestURI();
	}

	
	public StringBuffer getRequestURL()
	{
		return this.delegate.getRequestURL();
	}

	
	public String getServletPath()
	{
		return this.delegate.getServletPath();
	}

	
	/**
	 * Sessions come from the wrapped request, so beans and the ticket stored through the page
	 * context land in the session SSOFilter reads on later requests.
	 */
	public HttpSession getSession( boolean create )
	{
		return this.delegate.getSession( create );
	}

	
	public HttpSession getSession()
	{
		return this.delegate.getSession();
	}

	
	public boolean isRequestedSessionIdValid()
	{
		return this.delegate.isRequestedSessionIdValid();
	}

	
	public boolean isRequestedSessionIdFromCookie()
	{
		return this.delegate.isRequestedSessionIdFromCookie();
	}

	
	public boolean isRequestedSessionIdFromURL()
	{
		return this.delegate.isRequestedSessionIdFromURL();
	}

	
	/**
	 * Deprecated servlet spelling that is still part of the interface, delegated like the rest.
	 */
	public boolean isRequestedSessionIdFromUrl()
	{
		return this.delegate.isRequestedSessionIdFromUrl();
	}


}
