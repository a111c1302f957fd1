package calrevik.securityapi.siteminder.client;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import calrevik.data.DataFactory;
import calrevik.data.TicketCredential;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.bean.ConfigBean;
import calrevik.jspapi.bean.LoginBean;
import calrevik.jspapi.bean.SessionBean;

/** <h2>Siteminder single sign on connector.</h2>
	<p>Deployed against the siteminderLogin URL. It takes the siteminder 
	ticket and user name passed by the SSOFilter as request attributes, 
	executes a forced login with them, stores the ticket in the session,
	configures the MAA backends if any are given and forwards to the 
	servlet named by the context parameter <code>MAIN_CONTROLLER</code>.</p>
	
	<b>parameters of the SSOLogin servlet:</b>
	<pre>
		REUSE_CREDENTIALS_FOR:	comma or space separated list of backends
	</pre>	
*/
public class SSOLogin extends HttpServlet
{
	/** the attribute to pass the siteminder ticket
	*/
	public static final String NEW_SITEMINDER_TICKET = "NEW_SITEMINDER_TICKET";
	
	/** name of the siteminder user
	*/
	public static final String SITEMINDER_USER_NAME = "SITEMINDER_USER_NAME";
	
	/** init parameter listing the backends configured with the MAA
	 */
	public static final String REUSE_CREDENTIAL_FOR = "REUSE_CREDENTIALS_FOR";
	
	/**
	 * Null when REUSE_CREDENTIALS_FOR is not set; then the request is not wrapped and no MAA
	 * configuration happens. A set value without any names gives a zero-length array, which still
	 * wraps and configures.
	 */
	private String maaBackends[] = null;
		
/** reads the MAA backends from the init parameters.
	* @param parConfig the servlet init parameters.
	* @throws ServletException if an exception has occurs that interferes 
		with the servlet's normal operation
*/
	public void init( ServletConfig parConfig )
		throws ServletException
	{
		super.init( parConfig );
		this.loadReuseCredentials( parConfig );
	}

	
	private void loadReuseCredentials( ServletConfig parConfig )
	{
		String lCredentialForList =
			parConfig.getInitParameter(REUSE_CREDENTIAL_FOR);
			
		if ( lCredentialForList != null )
		{
			// Comma and space both separate, and runs of them yield no empty tokens: "crm, erp"
			// gives {"crm", "erp"}.
			StringTokenizer lTokenizer =
				new StringTokenizer( lCredentialForList, ", " );
			Vector lBackEnds = new Vector();
			while ( lTokenizer.hasMoreTokens() )
			{
				lBackEnds.add( lTokenizer.nextToken() );
			}
			this.maaBackends = new String[ lBackEnds.size() ];
			for ( int i = 0; i < lBackEnds.size(); i++ )
			{
				String lBackEnd = (String)lBackEnds.elementAt( i );
				this.maaBackends[ i ] = lBackEnd;
			}
		}
	}
	
	
	protected void doPost( HttpServletRequest reqIn, HttpServletResponse resIn )
		throws ServletException, IOException
	{
		doGet( reqIn, resIn );
	}

	
	/** <h2>execute the forced login</h2>
		* @param reqIn the request object that carries the siteminder ticket
		* and user name as attributes
		* @param resIn the response object
		* @throws IOException if an I/O error occurs
		* @throws ServletException if an exception has occurs that interferes with the servlet's normal
		* operation
		
	*/
	protected void doGet( HttpServletRequest reqIn, HttpServletResponse resIn )
		throws ServletException, IOException
	{
		// Both attributes are set by SSOFilter before it forwards; a request reaching this servlet
		// any other way carries neither, and both are null.
		String lTicket = (String)reqIn.getAttribute( NEW_SITEMINDER_TICKET );
		TicketCredential lCredential = DataFactory.createTicketCredential(
										"siteminder",
										(String)reqIn.getAttribute( SITEMINDER_USER_NAME ), 
										lTicket );
		
			// init the contexts
		String[] lBackends = this.getMaaBackends();
		HttpServletRequest lRequest;
		if ( lBackends == null )
		{
			lRequest = reqIn;
		}
		else
		{
			// Wrapped so that the beans set up from this page context read
			// "<backend>/accountLogin" as "true" for each configured backend.
			lRequest = new WrappedRequest( reqIn, lBackends );
		}
		
		// The page context is created with a session, an 8192-byte buffer and autoflush, so the
		// session used below exists; the finally block releases it.
		PageContext lContext = this.createPageContext( lRequest, resIn );
		HttpSession lSession = lContext.getSession();

			// login
		try
		{
			this.initBeans( lContext );
			LoginBean lLogin = this.getLoginBean( lContext );	
			
			lLogin.setCredential( lCredential );			
			lLogin.setForcedLogin( true );
			// a ticket of the session stays only with a login that succeeds
			lSession.removeAttribute( SSOFilter.SITEMINDER_TICKET );
			lLogin.login( lContext );
			
			// Stored only after login returns; from then on SSOFilter passes requests whose cookie
			// holds this ticket, as long as the session bean exists.
			lSession.setAttribute( SSOFilter.SITEMINDER_TICKET, 
					lCredential.getTicket() );		

			// Reached only after a successful login; a failing login skips both the MAA
			// configuration and the forward.
			this.configureMaa( lContext );
			
			// forward
			lContext.forward( lContext.getServletContext().getInitParameter( 
				"MAIN_CONTROLLER" ) );
		}
		catch ( JSPApiException exc )
		{
			// A JSPApiException from bean setup, login or MAA configuration becomes a
			// ServletException with the original as cause.
			throw new ServletException( "Misconfiguration of ECI server", exc );
		}
		finally
		{
			JspFactory.getDefaultFactory().releasePageContext( lContext );
		}
	} // end of doGet()


	private String[] getMaaBackends()
	{
		return this.maaBackends;
	}

	
	private void configureMaa( PageContext parContext )
		throws JSPApiException
	{
		if ( this.maaBackends == null )
		{
			return;
		}
		ConfigBean lConfig = new ConfigBean();
		lConfig.initialize( parContext );
		
		lConfig.setMaaBackends( this.getMaaBackends() );		
		lConfig.doMaaConfiguration( parContext );
	}


	private void initBeans( PageContext parContext )
		throws JSPApiException
	{
		SessionBean lSessionBean = this.getSessionBean( parContext );
		lSessionBean.initialize( parContext );
		
		LoginBean lLoginBean = this.getLoginBean( parContext );
		lSessionBean.initialize( parContext );
		lLoginBean.initialize( parContext );
	}

	
	private SessionBean getSessionBean( PageContext parContext )
		throws JSPApiException
	{
		SessionBean lRet;
		
		// Locking the session object keeps concurrent requests that share it from each creating
		// and storing their own bean.
		synchronized ( parContext.getSession() )
		{	
			lRet = (SessionBean)parContext.getAttribute( 
				"sessionBean", PageContext.SESSION_SCOPE );
			if ( lRet == null )
			{
				lRet = new SessionBean();
				lRet.initialize( parContext );			
				parContext.setAttribute( "sessionBean", lRet,
					PageContext.SESSION_SCOPE );
			}
		}
		return lRet;
	}
	
	
	private LoginBean getLoginBean( PageContext parContext )
		throws JSPApiException
	{
		LoginBean lRet;
		
		synchronized ( parContext.getSession() )
		{	
			lRet = (LoginBean)parContext.getAttribute( 
				"loginBean", PageContext.SESSION_SCOPE );
			if ( lRet == null )
			{
				lRet = new LoginBean();
				lRet.initialize( parContext );			
				parContext.setAttribute( "loginBean", lRet,
					PageContext.SESSION_SCOPE );
			}
		}
		return lRet;
	}
	
	
	private PageContext createPageContext( HttpServletRequest reqIn, HttpServletResponse resIn )
	{
		JspFactory lFactory = JspFactory.getDefaultFactory();
		PageContext lRet = lFactory.getPageContext(
			this, reqIn, resIn, null, true, 8192, true );
		
		return lRet;
	}

	
} // end of class
