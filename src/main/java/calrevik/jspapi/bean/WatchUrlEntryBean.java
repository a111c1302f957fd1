/*
 * Holds one watch-list entry (URL, title, domain and numeric id) that the list bean fills from
 * database rows and writes back. setUrl validates the URL and adds an http scheme when one is
 * missing.
 */
package calrevik.jspapi.bean;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;

/**
 * This class defines Watch URL entry.
 * 
 */
public class WatchUrlEntryBean {
	private String url;
	private String title;
	private String domain;
	private long   id;
	
	// Constructor
	public WatchUrlEntryBean() {
		this.url    = "";
		this.title  = "";
		this.domain = "";
		// An id of -1 marks an entry that is not stored yet; the list bean refuses to update
		// negative ids.
		this.id		= -1;
	}

	public WatchUrlEntryBean(long uid) {
		this();
		this.id = uid;
	}
	
	public void initialize(PageContext pContext) {
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) throws JSPApiException {
		if (url == null || url.trim().length()==0)
			throw new JSPApiDataException("InvalidUrl", "URL for Watch URL entry is null");
		
		try {
			new URL(url);
		} catch (MalformedURLException mue) {
			try {
				url = new URL("http://"+url.trim()).toString();
				
			} catch(MalformedURLException mue2) {
				throw new JSPApiDataException("InvalidUrl", "URL for Watch URL entry is malformed", mue);
			}
		}
		this.url = url;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		if (title==null)
		  this.title = "";
		else
		  this.title = title;
	}
	
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		if (domain==null)
		  this.domain = "";
		else
          this.domain = domain;
	}
	
	public long getId() {
		return id;
	}
	
	
}
