/*
 * Serves the current user's search results as an XML report. GET and POST both obtain a JSP page
 * context, read the selected and sort request parameters, and pass them to writeReport.
 * writeReport sets the UTF-8 XML content type, gathers the result, localization, query, login,
 * domain and cluster beans from request and session scope, and hands them to buildReport.
 * buildReport builds a DOM whose report root holds a header of localized label/value attr elements
 * and a results element with one result per kept Result. It then writes the serialized XML to the
 * response or returns it as a buffer, and any failure is wrapped and sent to the page context's
 * error page.
 */
package calrevik.jspapi.servlet;

import org.apache.xerces.dom.DocumentImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import calrevik.data.Attribute;
import calrevik.data.DataConstants;
import calrevik.data.Result;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.bean.ClusterBean;
import calrevik.jspapi.bean.LocalizationBean;
import calrevik.jspapi.bean.LoginBean;
import calrevik.jspapi.bean.QueryConstraintsBean;
import calrevik.jspapi.bean.QueryDomainsBean;
import calrevik.jspapi.bean.ResultsBean;
import calrevik.jspapi.util.TreeView;
import calrevik.util.DOMManager;

public class XmlReportController extends HttpServlet {
    
    /**
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST carries the same parameters as GET, so both go through one code path.
        doGet(request, response);
    }
    
    /**
     * isAll - true if all the result must be displayed
     * isAll - false if only the marked result must be displayed 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        

    	JspFactory factory = null;
		PageContext context = null;
		try	{
		    factory = JspFactory.getDefaultFactory();
		    // The arguments are this servlet, the error page URL, a session (true), an
		    // 8192-character output buffer and autoflush; errorController.jsp receives any
		    // exception passed to handlePageException below.
		    context = factory.getPageContext(this, request, response, "errorController.jsp", true, 8192, true);
		    // Request-scoped, so the error page sees it only for this request.
		    context.setAttribute("displayPage", "blank.jsp?header=yes&option=closebtn", PageContext.REQUEST_SCOPE);

		    // Any value other than the exact, case-sensitive string "true" means all results. A
		    // missing parameter or "TRUE" gives isAll = true; "true" keeps only marked results.
		    boolean isAll = ! "true".equals(request.getParameter("selected")); 	
		    String sort = request.getParameter("sort");
		    
		    writeReport(response, context, isAll, sort);
		    
		}	catch (Exception ex) 	{
		    if (null != context) {
		    	JspWriter writer = context.getOut();
		    	// Discards any partly written output so the error page starts from an empty
		    	// buffer; skipped when the writer is unbuffered.
		    	if (null != writer && 0 != writer.getBufferSize())
		    		writer.clearBuffer();
		    	context.handlePageException(ex);
		    }
		}	finally {
		    // Runs on success and failure alike, so the page context always goes back to the
		    // factory once it was obtained.
		    if (null != context && null != factory)
		    	factory.releasePageContext(context);
		}
    	
    }
    
    /**
     * Returns the report as a StringBuffer when writeInResponse is false; the response is then
     * never touched and may be null. When true, it writes to and closes the response writer and
     * returns null. Any of the passed beans must be non-null, because each one is dereferenced.
     */
    public static Object buildReport(PageContext context, HttpServletResponse response, boolean isAll, String realPath, boolean writeInResponse, 
            ResultsBean resultsBean, LocalizationBean localizationBean, QueryConstraintsBean queryConstraintsBean, 
            LoginBean loginBean, QueryDomainsBean queryDomainsBean, ClusterBean clusterBean, String sortCriteria) 
    			throws JSPApiException, UnsupportedEncodingException, IOException {
        

	    // Stays empty when there are no domains; the comma separator between translated names is
	    // added only between entries.
	    String domainSummary = "";
	    String clusterSummary = "";
	    String sortSummary = null;

	    Writer out = null;
	    
	    Document xmlDocument = new DocumentImpl();
	    
	    Element reportElement = xmlDocument.createElement("report");
	    xmlDocument.appendChild(reportElement);

	    // The writer is taken before the DOM is filled, so the response content type must already
	    // be set by the caller.
	    if (writeInResponse) {
		    out = response.getWriter();
	    }
	    
	    String []domains = queryDomainsBean.getDomains();
	    for(int i = 0; i < domains.length; i++)	{
		    domainSummary += localizationBean.getTranslation("domain", domains[i]);
		    // The separator is skipped after the last entry: domains [a, b, c] give "A, B, C", and
		    // a single domain gives just "A".
		    if (domains.length != 1 && i < domains.length -1) 
		        domainSummary += ", ";
	    }
	        	
	    // Null, empty, one-character, literal "null" or "none" criteria all mean no sort. For
	    // example "x" shows the NoSortCriteria message, while "date" shows the translated
	    // attribute name.
	    if (sortCriteria == null || sortCriteria.length() <= 1 || sortCriteria.equals("null") || sortCriteria.equals("none")) 
	        sortSummary = localizationBean.getMessage("NoSortCriteria");
	    else
	        sortSummary = localizationBean.getTranslation("attribute", sortCriteria);
	
	    
	    // When a cluster is selected, the summary is the selected node's title, prefixed by its
	    // parent's title and " > " unless that parent is the virtual root. A node under "Sports"
	    // gives "Sports > Football"; a top-level node gives "Football".
	    if (clusterBean.isSelected()) {
	        String current = null;
		    String title = null;
	        String fatherId = null;
		    
		    TreeView tree = clusterBean.getClusterTree(context);
		    String virtualRoot = tree.getVirtualRoot();
		    // setCurrent moves the tree's current node, and it is left on the selected node or its
		    // parent after this block.
		    tree.setCurrent(tree.getSelectedId());
		    current = tree.getInfo().getTitle();
		    fatherId = tree.getFatherId();
		    if (fatherId != null && !virtualRoot.equals(fatherId)) {
		        tree.setCurrent(fatherId);
		        title = tree.getInfo().getTitle();
		        clusterSummary = title + " > ";
		    }
		    clusterSummary += current;
	    }

	    
	    /* construction du header */
	    Element headerElement = xmlDocument.createElement("header");
	    // Gives the header a leading newline so its first attr child starts on a new line.
	    addEndOfLine(xmlDocument, headerElement);
	    
	    reportElement.appendChild(headerElement);
	    // Produces the report layout "\n\t", header, "\n", "\t", results, "\n" together with the
	    // appends below; the insertBefore calls place indentation ahead of the element that was
	    // just appended.
	    headerElement.getParentNode().insertBefore(xmlDocument.createTextNode("\n\t"), headerElement);
	    
	        // java.io.File joins the real path and the relative logo path with the platform
	        // separator; with a null parent it yields the relative path alone.
	        addAttribute(xmlDocument, headerElement, "imageUrl", null, new java.io.File(realPath, "data/logo-smallW.gif").getPath());
	        addAttribute(xmlDocument, headerElement, "pageLabel", null, localizationBean.getMessage("PageLabel"));
	        addAttribute(xmlDocument, headerElement, "title", null, localizationBean.getMessage("ReportTitle"));
	        addAttribute(xmlDocument, headerElement, "userLabel", null, localizationBean.getMessage("LoginName"));
	        addAttribute(xmlDocument, headerElement, "userValue", null, loginBean.getLoginName());
	        addAttribute(xmlDocument, headerElement, "queryLabel", null, localizationBean.getMessage("Query"));
	        addAttribute(xmlDocument, headerElement, "queryValue", null, queryConstraintsBean.getAdvancedExpression(context));
	        addAttribute(xmlDocument, headerElement, "domainLabel", null, localizationBean.getMessage("DomainSummary"));
	        addAttribute(xmlDocument, headerElement, "domainValue", null, domainSummary);
	        addAttribute(xmlDocument, headerElement, "sortLabel", null, localizationBean.getMessage("SortSummary"));
	        addAttribute(xmlDocument, headerElement, "sortValue", null, sortSummary);
	        addAttribute(xmlDocument, headerElement, "clusterLabel", null, localizationBean.getMessage("SelectedCluster"));
	        // Empty when no cluster is selected, so the clusterValue element is always present.
	        addAttribute(xmlDocument, headerElement, "clusterValue", null, (clusterSummary != null && !clusterSummary.equals("") ? clusterSummary : ""));
	
	    headerElement.getParentNode().appendChild(xmlDocument.createTextNode("\n"));
	    // Closing indentation before the header end tag, after all attr children.
	    headerElement.appendChild(xmlDocument.createTextNode("\t"));
	
	    /* construction des resultats */	        
	    Element resultsElement = xmlDocument.createElement("results");
	    reportElement.appendChild(resultsElement);
	    
	    resultsElement.getParentNode().appendChild(xmlDocument.createTextNode("\n"));
	    resultsElement.getParentNode().insertBefore(xmlDocument.createTextNode("\t"), resultsElement);
	    
	    // Consumes the results in the bean's order; each Result is either written in full or
	    // skipped as a whole.
	    while (resultsBean.hasMoreResults()) {
            Element resultElement = null;
            
	        Result result = resultsBean.nextResult(); 
	        
	        // When only marked results are wanted, unmarked ones produce no element at all.
	        if (isAll || result.isMarked()) {
	            /* construction d'un element */
	            resultElement = xmlDocument.createElement("result");

	            addEndOfLine(xmlDocument, resultElement);
	            resultsElement.appendChild(resultElement);
	            // Each result sits on its own line, indented two tabs inside results.
	            resultElement.getParentNode().insertBefore(xmlDocument.createTextNode("\n\t\t"), resultElement);
	            
	            String name = null;
	            String value = null;
	            String nameLoc = null;
	            Attribute attribute = null;
	            for (Enumeration knownAttributes = result.getAttributes(); knownAttributes.hasMoreElements(); ) {
	                attribute = (Attribute) knownAttributes.nextElement();
	                value = attribute.getValue();
	                name = attribute.getName();
	                nameLoc = localizationBean.getTranslation("attribute", attribute.getName());
	                
	                // Only hidden attributes with a null or empty value are dropped; a hidden
	                // attribute that has a value is still written with its name.
	                boolean isHidden = name.startsWith(DataConstants.HIDDEN_ATTRIBUTE_PREFIX); 
	                boolean isValueEmpty = value == null || value.equals("");
	            	if (isHidden && isValueEmpty)
	            		continue;
	                // When the translation lookup yields null, addAttribute omits the nameLoc
	                // attribute and keeps only the raw name.
	                addAttribute(xmlDocument, resultElement, name, nameLoc, value);
	            }
	            resultElement.appendChild(xmlDocument.createTextNode("\t\t"));
	        }
	    }
	    // Indentation before the results end tag, after the last result.
	    resultsElement.appendChild(xmlDocument.createTextNode("\n\t"));
	    
	    StringWriter sw = new StringWriter();
	    // The document is serialized into memory first, so nothing reaches the response if
	    // serialization fails.
	    DOMManager.generateXML(sw, xmlDocument);
	    
	    if (writeInResponse) {
		    out.write(sw.getBuffer().toString());
	    } else {
	    	return sw.getBuffer();
	    }
	    
	    // Reached only on the response path; the buffer path has already returned.
	    out.close();
	    
		return null;
    }

    /**
     * Appends <attr name=... nameLoc=...>value</attr> to the parent, preceded by three tabs and
     * followed by a newline, so each attr sits on its own line.
     */
    private static void addAttribute (Document xmlDocument, Element parent, String name, String nameLoc, String value) {
        Element el = xmlDocument.createElementNS(null, "attr");
        el.setAttributeNS(null, "name", name);
        if (nameLoc != null)
            el.setAttributeNS(null, "nameLoc", nameLoc);
        el.appendChild(xmlDocument.createTextNode(value));
        
        parent.appendChild(el);

        parent.insertBefore(xmlDocument.createTextNode("\t\t\t"), el);        
        parent.appendChild(xmlDocument.createTextNode("\n"));
    }

    private void writeReport(HttpServletResponse response, PageContext context, boolean isAll, String sort)
    throws JSPApiException {
	    try {		    
		    
		    // Must come before buildReport calls getWriter, because the servlet API fixes the
		    // writer's charset when the writer is obtained.
		    response.setContentType("text/xml;charset=UTF-8");
		    response.getCharacterEncoding();
		    
            // The webapp's filesystem root, used to build the logo path.
            String real = getServletContext().getRealPath("/");    
		    
		    // The result bean is request-scoped; the other beans come from the session.
		    ResultsBean resultsBean = getResultsBean(context); 
		    LocalizationBean localizationBean = getLocalizationBean(context);
		    QueryConstraintsBean queryConstraintsBean = getQueryConstraintsBean(context);
		    LoginBean loginBean = getLoginBean(context);
		    QueryDomainsBean queryDomainsBean = getQueryDomainsBean(context);
		    ClusterBean clusterBean = getClusterBean(context);
			
		    buildReport(context, response, isAll, real, true, resultsBean, localizationBean, queryConstraintsBean, loginBean, queryDomainsBean, clusterBean, sort);
	    } catch (Exception ex) {
	        // Any failure, including a missing session bean, reaches doGet's error handling as a
	        // JSPApiInternalException with the InternalError key.
	        throw new JSPApiInternalException("InternalError", "Problem occurs while trying to write the XML file", ex);
        }
	    
	}
    
	private ResultsBean getResultsBean(PageContext context)
	throws JSPApiException {
	    String resultsBeanId = "resultsBean";
	    ResultsBean resultsBean = null;
	    
	    // Locks on the session so the lookup-create-store sequence runs as one step. The bean is
	    // created and initialized only if this request has none yet.
	    synchronized(context.getSession()) {
		    resultsBean = (ResultsBean) context.getAttribute(resultsBeanId, PageContext.REQUEST_SCOPE);
		    if (resultsBean == null) {
		        resultsBean = new ResultsBean();
		        resultsBean.initialize(context);
		        context.setAttribute(resultsBeanId, resultsBean, PageContext.REQUEST_SCOPE);
		    }
	    }
	    return resultsBean;
	}
	
	private LocalizationBean getLocalizationBean(PageContext context) {
	    String localizationBeanId = "localizationBean";
	    // Yields null when the session has no such attribute; the same holds for the login, query
	    // constraints and domains lookups below.
	    LocalizationBean localizationBean = (LocalizationBean) context.getAttribute(localizationBeanId, PageContext.SESSION_SCOPE);
	    return localizationBean;
	}

	private LoginBean getLoginBean(PageContext context) {
	    String loginBeanId = "loginBean";
		LoginBean loginBean = (LoginBean) context.getAttribute(loginBeanId, PageContext.SESSION_SCOPE);
	    return loginBean;
	}
	
	private QueryConstraintsBean getQueryConstraintsBean(PageContext context) {
	    String queryConstraintsBeanId = "queryConstraintsBean";
		QueryConstraintsBean queryConstraints = (QueryConstraintsBean) context.getAttribute(queryConstraintsBeanId, PageContext.SESSION_SCOPE);
	    return queryConstraints;
	}
	
    private QueryDomainsBean getQueryDomainsBean(PageContext context) {
        String domainsBeanId = "queryDomainsBean";
        QueryDomainsBean domains = (QueryDomainsBean) context.getAttribute(domainsBeanId, PageContext.SESSION_SCOPE);
        return domains;
    }

    private ClusterBean getClusterBean(PageContext context) {
        String clusterBeanId = "clusterBean";
        ClusterBean clusterBean;
        // Holding the session lock keeps two concurrent requests from one session from each
        // creating and storing a ClusterBean.
        synchronized(context.getSession()) {
            clusterBean = (ClusterBean) context.getAttribute(clusterBeanId, PageContext.SESSION_SCOPE);
            if (clusterBean == null)    {
                clusterBean = new ClusterBean();
                context.setAttribute(clusterBeanId, clusterBean, PageContext.SESSION_SCOPE);
            }
            // The locale is refreshed from the session's localization bean on every call, so a
            // changed language applies to the cluster tree; that bean must exist.
            clusterBean.setLocale(getLocalizationBean(context).getLocale());
        }
        return clusterBean;
    }
	/**
	 * Appends a single newline text node as the element's last child so the next child starts on a
	 * new line.
	 */
	private static void addEndOfLine(Document xmlDocument, Element element) {
		element.appendChild(xmlDocument.createTextNode("\n"));
	}
}
