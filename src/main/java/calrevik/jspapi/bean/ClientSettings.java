package calrevik.jspapi.bean;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

import calrevik.client.ClientConfig;

/**
 * Client settings taken from the JSP configuration (RMI settings, default
 * login, domains), plus the location of the controller's stop words file.
 */
public class ClientSettings implements ClientConfig {
	private String stopWordsPath;
	private JSPConfig config;

	/**
	 * Initialize the settings from the page's servlet context
	 */
	public ClientSettings(PageContext pageContext, JSPConfig config) {
		this(pageContext.getServletContext(), config);
	}

	/**
	 * Initialize the settings from the servlet context
	 */
	public ClientSettings(ServletContext servletContext, JSPConfig config) {
		// The path is resolved once, here. getRealPath returns null when the container cannot map
		// it to a file, and openStopWords then fails.
		stopWordsPath = servletContext.getRealPath("data/services/cluster_stopwords.txt");
		this.config = config;
	}

	/**
	 * Every getter reads the JSPConfig on each call rather than keeping its own copy of the value.
	 */
	public String getRmiHost() {
		return config.getRmiRegistryHost();
	}

	public int getRmiPort() {
		return config.getRmiRegistryPort();
	}

	public boolean isRmiSslEnabled() {
		return config.isRmiSslEnabled();
	}

	public String getRmiSslKeyStore() {
		return config.getRmiSslKeyStore();
	}

	public String getRmiSslKeyStorePassword() {
		return config.getRmiSslKeyStorePassword();
	}

	public String getAskOnceRmiName() {
		return config.getAskOnceRmiName();
	}

	public String getDefaultLoginName() {
		return config.getDefaultLoginName();
	}

	public String getDefaultLoginPwd() {
		return config.getDefaultLoginPwd();
	}

	public String getJspDomain() {
		return config.getJspDomain();
	}
	
	public int getMaxSelectedDomains() {
		return config.getMaxSelectedDomains();
	}

	/**
	 * Each call opens a new reader, which the caller must close. FileReader decodes with the
	 * platform default charset.
	 */
	public Reader openStopWords() throws IOException {
		return new FileReader(stopWordsPath);
	}	
}
