package calrevik.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

import calrevik.client.QueryControl;
import calrevik.ui.Calrevik;
import calrevik.util.report.ReportNode;
import calrevik.util.report.ReportNodes;
import calrevik.util.report.ReportParser;
import calrevik.util.report.TemplateSyntaxException;

/**
 * Loads a report template from the host of the document base, parses it into a ReportNode tree and
 * caches trees by template name. A cache value of "" marks a configured name that is not loaded
 * yet.
 */
public class ReportTemplateConfig
{
  private Calrevik app = null;
  private ReportNode template = null;
  private Hashtable templateCache = null;
  private String templateName = null;
  private ReportParser parser = null;
  /**
   * Largest Content-Length, in bytes, accepted for a template.
   */
  private int maxTemplateSize = 50000;
  private ReportContext reportContext = new ReportContext();

    /**
       Loads the cache map with template names
       @param app the application object
       @param templateFileName the name of the template to use
     */
  public ReportTemplateConfig(Calrevik app, String templateFileName)
    {
      try {
	    this.app = app;
	    templateName = templateFileName;

	    // Names come from the comma-separated calrevik.reportTemplates property, trimmed, and each
	    // starts with the "" placeholder. Any exception in this constructor is only printed.
	    if (templateCache == null) { // fill the cache with the configured template names

		    String templateList=this.app.getProperty("calrevik.reportTemplates");
		    StringTokenizer st = new StringTokenizer(templateList, ",");
		    String token = new String();
		    int count = st.countTokens();

		    templateCache = new Hashtable();

		    for (int i=0; i<count; i++)
			{
			    token = st.nextToken();
			    templateCache.put(token.trim(), "");
			}
	    }

	    // This is a reference comparison. It matches the interned "" literal stored above, so only
	    // listed names that are not yet loaded get loaded. Unlisted names are not loaded.
	    if (templateCache.get(templateName) == ""){
		if (loadTemplate()){
		    templateCache.put(templateName, template);
		}
	    }
      } catch (Exception e) {
	    System.out.println("RTConfig.RTConfig() exception=" + e);
      }
    }

    /**
       Generate the report and open the generated HTML page in a new window
       @param query the query a report is generated for
       @param summary if this method should generate only a summary
       @param print if this method should generate a printer friendly report
     */
  public boolean printReport(QueryControl query, boolean summary, boolean print){

      // Returns false, and opens nothing, when the query, template name, tree or document base is
      // missing, or when the URL is malformed.
      if (query == null || templateName == null){
	  System.out.println("RTConfig.printReport(,,) unable to generate a report");
	  return false;
      }

      // getTemplateTree also sets the template field, which the getTemplate* calls below read.
      ReportNode template = getTemplateTree();

      if (template != null) {
        reportContext.configure(query, template, summary, getTemplateGroups(),
          getTemplateSummary(), getTemplateDetails(), getTemplateTitle(),
          getEmbeddedObjectServletUrl());

	String nextStep = null;
	URL nextDoc = null;

	try
	{
	  nextStep = null;
	  if (print) {
	      nextStep = "/printReport.html";
	  } else {
	      nextStep = "/report.html";
	  }
	  URL baseUrl = app.getDocumentBase();

	  if (baseUrl == null) {
	    System.out.println("Unable to generate template report, wrong" +
	      " base URL in method RTConfig.printReport");
	    return false;
	  }

	  // Only protocol, host and port are kept from the base; the path is replaced.
	  nextDoc = new URL(baseUrl.getProtocol(), baseUrl.getHost(),
	    baseUrl.getPort(), nextStep);
	}
	catch (java.net.MalformedURLException exc)
	{
	  app.err("Unable to acces /report.html\n"+exc);
	  return false;
	}
	app.showDocument(nextDoc, "_external");

      } else {
        return false;
      }

      return true;
    }

    /**
       Generate an HTML report based on template
       @param query the query a report is generated for
     */
  public String generateReport(QueryControl query)
  {
    String report = null;
    if (query == null) {
      System.out.println(ResourceBundle.getMessage("RTConfig.NoQuery"));
      return null;
    }

    if (templateName == null)
    {
      System.out.println(ResourceBundle.getMessage("RTConfig.NoDefaultTemplate"));
      return null;
    }

    // A tree already held is used without checking it against templateName.
    if (template == null )
    {
      if (!loadTemplate()) {
	System.out.println(ResourceBundle.getMessage("RTConfig.FatalError"));
	return null;
      }
    }


    // A new builder is made on every call.
    ReportBuilder builder =
        new ReportBuilder(template, getTemplateGroups(), getTemplateSummary(),
	getTemplateDetails(), getTemplateTitle(), getEmbeddedObjectServletUrl());

    report = builder.render(query.getQuery(), true, null);

    return report;
  }

    /**
       Load the localized template file from the server and parse it,
       falling back to the English template.
       @return true if successful
     */
  private boolean loadTemplate() {

    byte buffer[] = null;
    URL nextDoc = null;

    URLConnection msgCnx = null;
    String title = "";
    String line = null;
    int len =0;
    int b = 0;
    BufferedInputStream theBufferedInputStream = null;
    ByteArrayInputStream theByteArrayInputStream = null;
    byte buff[] = new byte[1];
    String peekStr = null;
    String templateFile = null;

    // Cleared first so that any failed load leaves no template.
    template = null;
    try {

      templateFile = app.getProperty("calrevik.template."+templateName);
      int i = templateFile.indexOf(".");

      // The locale goes before the first dot: "sales.tmpl" with locale "fr" gives "sales_fr.tmpl".
      // A null name, or a name without a dot, throws, and the load returns false.
      String subName = templateFile.substring(0, i)+"_"+ResourceBundle.getLocale()+templateFile.substring(i);

      try {

        URL baseUrl = app.getDocumentBase();

	if (baseUrl == null) {

	  System.out.println("Unable to generate template report, wrong base" +
	    " URL in method RTConfig.generateTemplateTree");
	  return false;
	}

          // Templates are fetched from /conf/ on the host of the document base.
          nextDoc = new URL(baseUrl.getProtocol(), baseUrl.getHost(),
            baseUrl.getPort(), "/conf/"+subName);
      } catch (java.net.MalformedURLException exc) {

	System.out.println("Unable to generate template report, caught fatal" +
	  " error "+exc+"in method RTConfig.generateTemplateTree");
	exc.printStackTrace();
	return false;
      }

      msgCnx = nextDoc.openConnection();
      try {
	    theBufferedInputStream = new BufferedInputStream(msgCnx.getInputStream());
      } catch (IOException e) {
	    System.out.println(ResourceBundle.getMessage("RTConfig.NoLocalizedTemplate"));
	    // Falls back once to the _en file. When the locale already is en, the stream stays null
	    // and the check below returns false.
	    if (!ResourceBundle.getLocale().equals("en")){
		subName = templateFile.substring(0, i)+"_en"+templateFile.substring(i);
		try {

		  URL baseUrl = app.getDocumentBase();

		  if (baseUrl == null) {

		    System.out.println("Unable to generate template report," +
		    " wrong base URL in method RTConfig.generateTemplateTree");
		    return false;
		  }

		    nextDoc = new URL(baseUrl.getProtocol(), baseUrl.getHost(),
                        baseUrl.getPort(), "/conf/"+subName);
                } catch (java.net.MalformedURLException exc) {

		  System.out.println("Unable to generate template report, caught" +
		  " fatal error "+exc+"in method RTConfig.generateTemplateTree");
		  exc.printStackTrace();
		  return false;
		}
		msgCnx = nextDoc.openConnection();
		try {
		    theBufferedInputStream = new BufferedInputStream(msgCnx.
                        getInputStream());
                } catch (IOException e2) {
                  String [] args = {subName};
                  System.out.println(ResourceBundle.getCompoundMessage("RTConfig.NoTemplate",args));
                  return false;
                }
	    }
        }

	if (theBufferedInputStream == null) {
	  System.out.println("RTConfig.generateTemplateTree() theBufferedInputStream == null."); 
	  return false;
	}

      // get buffer's size to read in a single read
      len = msgCnx.getContentLength();

      // Applies only when the server reports a length; -1 means unknown and passes this check.
      if (len > maxTemplateSize) {
        System.out.println("RTConfig.generateTemplateTree() unable to load template, " +
          "file template exceed limit size(" + maxTemplateSize + ")");
        theBufferedInputStream.close();
        return false;
      }

      // without a content length, read the template to its end
      buffer = len < 0 ? theBufferedInputStream.readAllBytes() : new byte[len];

      try {
        line = null;
        int offset = 0;
         // Reads until len bytes have arrived or the stream ends. With an unknown length the
         // buffer is already full and the loop is skipped. If the stream ends early, the rest of
         // the buffer stays zero.
         while (b != -1 && len > 0) {
	       b = theBufferedInputStream.read(buffer, offset, len);
	       len = len-b;
	       if (len < 0) len = 0;
	       if (b > 0) offset += b;
         }
      } catch(Exception e) {
        System.out.println("RTConfig.generateTemplateTree() read exception="+
          e);
	e.printStackTrace();
	theBufferedInputStream.close();
	      return false;
      }

      theBufferedInputStream.close();
    } catch (Exception e){
      System.out.println("RTConfig.generateTemplateTree() exception="+e);
            e.printStackTrace();
      return false;
    }

    try {

	theByteArrayInputStream = new ByteArrayInputStream (buffer);
	// One parser is kept and reinitialised for each load.
	if (parser == null) {
	  parser = new ReportParser (theByteArrayInputStream);
        }
	else {
	  parser.ReInit (theByteArrayInputStream);
        }

	template = parser.createTree();

    } catch (TemplateSyntaxException s) {

      System.out.println (" There is a syntax error in the template file: "+templateFile+".\nNo report can be generated with this template");
      s.printStackTrace();
      return false;

    } catch (NullPointerException n) {

      System.out.println(" Sorry, the template file: "+templateFile+" is not available on the server");
      n.printStackTrace();
      return false;
    } catch (Exception e){
      System.out.println("Oops.2");
            e.printStackTrace();
      return false;
    }

    return true;
  }

    /**
       Accessor method, returns the schema parsed as a ReportNode
       @return the template schema as a ReportNode
     */
  public ReportNode getTemplateTree() {

      // Reloads while no tree is held or the name still has its placeholder. A tree loaded here is
      // not stored in the cache.
      if (template == null || templateCache.get(templateName) == ""){
	  loadTemplate();
      }
      else {
	  template = (ReportNode) templateCache.get(templateName);
      }
      return template;
  }

    /**
       Accessor method, returns the groupBy definition parsed as a ReportNode
       @return the groupBy definition as a ReportNode
     */
  public ReportNode getTemplateGroups() {

    // These accessors read the template field, so they return null until a tree is loaded.
    if (template != null) {
      return ReportNodes.getGroups(template);
    } else {
      return null;
    }
  }

    /**
       Accessor method, returns the summary definition parsed as a ReportNode
       @return the summary definition as a ReportNode
     */
  public ReportNode getTemplateSummary() 	{

    if (template != null) {
      return ReportNodes.getSummary(template);
    } else {
      return null;
    }
  }

    /**
       Accessor method, returns the details definition parsed as a ReportNode
       @return the details definition as a ReportNode
     */
  public ReportNode getTemplateDetails() {

    if (template != null) {
      return ReportNodes.getDetails(template);
    } else {
      return null;
    }
  }

    /**
       Accessor method, returns the title of the template
       @return the title
     */
  public String getTemplateTitle() {

    if (template != null) {
      return ReportNodes.getTitle(template);
    } else {
      return null;
    }
  }

    /**
       Returns the name of the default template to build report
       @return the name of the default template file
     */
  public String getDefaultTemplateName()
    {
      // The default property is read only when no name is set, and is then kept.
      if (templateName == null) templateName=app.getProperty("calrevik.reportTemplates.default");
      return templateName;
    }

    /**
       Sets the template file name to be used to generate a report
       @param tn template name
     */
  public void setTemplateName(String tn) {
    templateName=tn;
      // A name that is not listed gets the null cache entry, so template becomes null.
      if (templateCache.get(templateName) == ""){
	  if (loadTemplate()){
	      templateCache.put(templateName, template);
	  }
      } else {
	  template = (ReportNode) templateCache.get(templateName);
      }
      return;
    }

  public Calrevik getApp()
  {
    return app;
  }

  private String getEmbeddedObjectServletUrl() {
    return app.getProperty("calrevik.server.embeddedObjectServletUrl");
  }

}
