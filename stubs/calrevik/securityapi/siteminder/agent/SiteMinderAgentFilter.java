package calrevik.securityapi.siteminder.agent;

/*
 * Stand-in for the SiteMinder Web Agent (CA/Broadcom), which guards the web application in front
 * of SSOFilter. A request that carries no SiteMinder session cookie (init parameter cookie, default
 * SMSESSION) is sent to the agent's login form (init parameter loginPage, default /smlogin, served by
 * this filter), which takes the user name, sets the cookie to it and goes back to the page asked for.
 * A request with the cookie goes on with the user header (init parameter userNameHeader, default
 * sm_user) set to the cookie's value, unless it carries one. The stand-in checks no password: the
 * policy server behind the real agent is not to be had.
 */

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class SiteMinderAgentFilter implements Filter
{
	private String cookieName;
	private String headerName;
	private String loginPage;

	public void init(FilterConfig config)
	{
		cookieName = param(config, "cookie", "SMSESSION");
		headerName = param(config, "userNameHeader", "sm_user");
		loginPage = param(config, "loginPage", "/smlogin");
	}

	private static String param(FilterConfig config, String name, String defaultValue)
	{
		String value = config.getInitParameter(name);
		return value == null ? defaultValue : value;
	}

	public void destroy()
	{
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
		throws IOException, ServletException
	{
		final HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String path = request.getRequestURI().substring(request.getContextPath().length());
		if (path.equals(loginPage))
		{
			login(request, response);
			return;
		}
		String session = null;
		Cookie[] cookies = request.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++)
			if (cookies[i].getName().equals(cookieName))
				session = cookies[i].getValue();
		if (session == null || session.length() == 0)
		{
			String target = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
			response.sendRedirect(request.getContextPath() + loginPage + "?target=" + URLEncoder.encode(target, "UTF-8"));
			return;
		}
		final String user = session;
		chain.doFilter(request.getHeader(headerName) != null ? request : new HttpServletRequestWrapper(request)
		{
			public String getHeader(String name)
			{
				return name.equalsIgnoreCase(headerName) ? user : super.getHeader(name);
			}
		}, response);
	}

	/** The login form; its post sets the session cookie and goes back to the target */
	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String user = request.getParameter("user");
		String target = request.getParameter("target");
		if (target == null || !target.startsWith("/"))
			target = request.getContextPath() + "/";
		if (user != null && user.trim().length() > 0)
		{
			Cookie cookie = new Cookie(cookieName, user.trim());
			cookie.setPath("/");
			response.addCookie(cookie);
			response.sendRedirect(target);
			return;
		}
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().print("<html><head><title>SiteMinder login</title></head><body>"
			+ "<form method=\"post\" action=\"" + request.getContextPath() + loginPage + "\">"
			+ "<input type=\"hidden\" name=\"target\" value=\"" + target.replace("\"", "&quot;") + "\">"
			+ "User <input type=\"text\" name=\"user\"> <input type=\"submit\" value=\"Log in\">"
			+ "</form></body></html>");
	}
}
