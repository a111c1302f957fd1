/*
 * Takes a page address from the "link" request parameter, fetches that page, and streams it back
 * through an HtmlEnricher with a header and an info snippet built from two HTML templates. init
 * loads both templates once. doGet wraps getForwardPage in a JSP page context. getForwardPage
 * resolves and checks the URL and records it in the session, then prepareEnrichment writes
 * preference cookies before enrichPage produces the body, either from an http(s) connection or
 * from the embedded-object accessor for links starting with "get?". Any JSPApiException raised
 * after the URL is known turns into a plain redirect to that page. The serverHost and serverPort
 * fields are reset per request and read later by fillHostAndPort and fillTemplate.
 */
package calrevik.jspapi.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.bean.EmbeddedObjectAccessQV;
import calrevik.jspapi.bean.LinguisticConfigBean;
import calrevik.jspapi.bean.LocalizationBean;
import calrevik.jspapi.util.HtmlUtil;
import calrevik.util.StringUtil;
import calrevik.util.html.HtmlEnrichException;
import calrevik.util.html.HtmlEnricher;

public class WebAssistantRedirect extends GenericController {
    /**
     * These five names are the cookies that setPreferenceCookies adds to every enriched response.
     */
    public static final String WA_TARGET_COOKIE = "WA.targetLanguage";
    public static final String WA_IDIOM_COOKIE = "WA.idiomColor";
    public static final String WA_LEXEME_COOKIE = "WA.lexemeColor";
    public static final String WA_KEY_COOKIE = "WA.keyModifier";
    public static final String WA_MOUSE_COOKIE = "WA.mouseButton";
    public static final String WA_LINK = "link";
    /**
     * Session attribute key under which getForwardPage stores the resolved page URL as a string.
     */
    public static final String WA_LAST_PAGE_PROP = "WA.LastOriginalPage";

    /**
     * Both templates may contain these markers; they are replaced with serverHost and serverPort.
     */
    protected static final String HOST_PLACEHOLDER = "${ASKONCE_HOST}";
    protected static final String PORT_PLACEHOLDER = "${ASKONCE_PORT}";

    /**
     * Paths relative to the web application root; readTemplate turns them into file paths with
     * getRealPath.
     */
    protected static final String TEMPLATE_PATH = "data/webAssistant.html";
    protected static final String INFO_TEMPLATE_PATH = "data/webAssistantInfo.html";

    /**
     * Held on the servlet instance and overwritten from each request's server name and port before
     * the templates are filled.
     */
    private String serverHost;
    private String serverPort;

    /**
     * Loaded once in init; a template stays null if its file could not be read, because the
     * exception is only logged.
     */
    protected String pageTemplate;
    protected String infoTemplate;

    @Override
    public void init() throws ServletException {
        super.init();
        ServletContext context = getServletContext();

        // Each template is read in its own try block, so a missing first file does not stop the
        // second from loading.
        try {
            pageTemplate = readTemplate(TEMPLATE_PATH).toString();
        } catch (java.io.IOException e) {
            context.log("WebAssistantRedirect: " + e);
        }

        try {
            infoTemplate = readTemplate(INFO_TEMPLATE_PATH).toString();
        } catch (java.io.IOException e) {
            context.log("WebAssistantRedirect: " + e);
        }
    }

    @Override
    public String getDisplayPage(PageContext pageContext) {

        // Returns the inherited BLANK_HEADER value whatever the page context; the real output is
        // written by getForwardPage.
        return BLANK_HEADER;
    }

    @Override
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws javax.servlet.ServletException,
                                                         java.io.IOException {
        JspFactory jspFactory = null;
        PageContext pageContext = null;

        try {

            jspFactory = JspFactory.getDefaultFactory();
            // The arguments give ERROR_CONTROLLER as the error page, request a session, an
            // 8192-byte buffer and autoflush.
            pageContext = jspFactory.getPageContext(this, request, response,
                                                    ERROR_CONTROLLER, true, 8192, true);

            // The returned value is ignored: getForwardPage either writes the response itself or
            // sends a redirect.
            getForwardPage(request, response, pageContext);

        } catch (Exception e) {


            // Buffered output is discarded before the exception goes to the error page, so a
            // half-written page is not mixed with it.
            if (null != pageContext) {
                JspWriter out = pageContext.getOut();
                if (null != out && 0 != out.getBufferSize())
                    out.clearBuffer();
                pageContext.handlePageException(e);
            }
        } finally {
            // Every page context obtained from the factory is handed back here, on success and on
            // failure.
            if (null != pageContext && null != jspFactory)
                jspFactory.releasePageContext(pageContext);
        }
    }

    @Override
    public String getForwardPage(HttpServletRequest req,
                                 HttpServletResponse resp, PageContext pageContext) throws JSPApiException {
        URL originalURL = null;
        try {
            String server = req.getServerName();
            String port = String.valueOf(req.getServerPort());

            // The net effect is that both fields always hold the host and port of the current
            // request.
            if (serverHost == null || serverPort == null ||
                !serverHost.equals(server) || !serverPort.equals(port)) {
                serverHost = server;
                serverPort = port;
            }

            // A missing or empty link fails before any URL exists, so the catch below rethrows
            // instead of redirecting.
            String originalPage = req.getParameter(WA_LINK);
            if (originalPage == null || originalPage.length() == 0)
                throw new JSPApiDataException("WARedirect.parameterError",
                                              "The end-user sent a request with a missing parameter [link].");

            boolean isEmbedded = originalPage.startsWith("get?");

            if (isEmbedded) {

                String fullLinkMaybe =
                    "http://" + req.getServerName() + ":" + req.getServerPort() +
                    "/" + originalPage;
                try {
                    originalURL = new URL(fullLinkMaybe);
                } catch (MalformedURLException e4) {
                    throw new JSPApiDataException("WARedirect.URLError",
                                                  "The end-user sent a request with a corrupted embedded object [link] that was [" +
                                                  originalPage + "].");
                }
            } else {
                try {
                    // An absolute address is tried first; a value with no protocol, such as
                    // "docs/a.html", is then retried against this server's root.
                    originalURL = new URL(originalPage);
                } catch (MalformedURLException e2) {
                    String fullLinkMaybe =
                        "http://" + req.getServerName() + ":" + req.getServerPort() +
                        "/" + originalPage;

                    try {
                        originalURL = new URL(fullLinkMaybe);
                    } catch (MalformedURLException e3) {
                        throw new JSPApiDataException("WARedirect.URLError",
                                                      "The end-user sent a request with a corrupted parameter [link] that was [" +
                                                      originalPage + "].");
                    }
                }
            }

            // only http(s) pages are enriched: no local file or other protocol is read
            if (!"http".equals(originalURL.getProtocol()) && !"https".equals(originalURL.getProtocol()))
                throw new JSPApiDataException("WARedirect.URLError",
                                              "The end-user sent a request with a [link] that is no http(s) page [" +
                                              originalPage + "].");

            // The browser check runs after the URL is known, so an unsupported browser is
            // redirected to the original page by the catch below.
            if (isUnsupportedBrowser(req) == true) {
                throw new JSPApiDataException("WARedirect.UnsupportedBrowser");

            } else {
                pageContext.setAttribute(WA_LAST_PAGE_PROP,
                                         originalURL.toString(),
                                         PageContext.SESSION_SCOPE);

                prepareEnrichment(pageContext, resp, originalURL, isEmbedded);
                // A null result tells the caller the response has already been written.
                return null;
            }

        } catch (JSPApiException ex) {

            // Once a URL was parsed, failures such as an unsupported content type fall back to
            // redirecting the user to the page itself; if that redirect fails, the original
            // exception is rethrown.
            if (originalURL != null) {
                getServletContext().log("Problem getting the content in Web Assistant",
                                        ex);
                try {
                    resp.sendRedirect(originalURL.toString());
                    return null;
                } catch (IOException ioex) {
                    getServletContext().log("Problem redirecting to the original page in Web Assistant",
                                            ioex);
                }
            }

            throw ex;
        }
    }

    private void prepareEnrichment(PageContext pageContext,
                                   HttpServletResponse resp, URL originalURL,
                                   boolean isCloakedService) throws JSPApiException {
        // Cookies are headers, so they must be added before enrichPage obtains and writes the
        // output stream and commits the response.
        setPreferenceCookies(resp, pageContext);

        enrichPage(pageContext, resp, originalURL, isCloakedService);
    }

    protected void enrichPage(PageContext pageContext, HttpServletResponse resp,
                              URL pageToEnrich, boolean isCloakedService) throws JSPApiException {
        try {
            writeEnrichedPage(pageContext, pageToEnrich, resp, isCloakedService);

        } catch (IOException e5) {
            // I/O failures while fetching or writing are rethrown as JSPApiInternalException
            // carrying the page error code and the I/O message.
            throw new JSPApiInternalException("WARedirect.EnrichingError",
                                              "WebAssistant failed to enrich the page [" +
                                              e5.getMessage() + "].", e5);

        } catch (JSPApiException jsp) {
            throw jsp;
        }
    }

    protected void writeEnrichedPage(PageContext pageContext,
                                     URL pageToEnrich, HttpServletResponse resp,
                                     boolean isCloaked) throws JSPApiException, IOException {

        InputStream enrichedStream = null;
        URL pageURL = pageToEnrich;
        URLConnection inputURL = null;

        // Embedded content comes as bytes with no content-type check; other pages come from a URL
        // connection whose type is checked first.
        if (isCloaked) {
            enrichedStream = getEmbeddedStream(pageURL, pageContext, resp);
        } else {
            inputURL = openConnectionWithAgent(pageURL, pageContext);

            try {
                // The content type is checked before any body is read; on rejection the connection
                // is cast to HttpURLConnection and dropped, which holds because only http(s) URLs
                // reach here.
                applyContentType(inputURL, resp);
            } catch (JSPApiInternalException e) {
                ((HttpURLConnection)inputURL).disconnect();
                throw e;
            }

            // After connecting, the connection's URL reflects any HTTP redirects it followed, so
            // the info snippet and enricher use the final address.
            pageURL = inputURL.getURL();
            enrichedStream = inputURL.getInputStream();
        }


        OutputStream out = null;

        try {
            out = resp.getOutputStream();
            HtmlEnricher enricher = new HtmlEnricher();

            // The info snippet is filled per request with user preferences; the header template
            // only needs host and port. Both are converted with the platform default charset.
            String snippet = fillTemplate(infoTemplate, pageURL, pageContext);
            enricher.setHeaderContent(fillHostAndPort(pageTemplate).getBytes());
            enricher.setInfoContent(snippet.getBytes());

            enricher.enrich(pageURL, enrichedStream, out);

        } catch (HtmlEnrichException e2) {
            JSPApiException jex =
                new JSPApiException("WARedirect.EnrichingError", "WebAssistant failed to enrich the page [" +
                                    pageURL + "].");
            jex.initCause(e2);
            throw jex;

        } finally {

            // Both streams are closed here on every path; close failures are ignored so they
            // cannot replace an earlier exception.
            try {
                if (enrichedStream != null)
                    enrichedStream.close();
                if (out != null)
                    out.close();
            } catch (IOException ex) {
            }

        }
    }

    private static void applyContentType(URLConnection inputURL,
                                         HttpServletResponse resp) throws JSPApiInternalException {
        // Only responses whose type contains "text/html" are accepted. For "text/html;
        // charset=UTF-8" the text after "charset=" is "UTF-8", giving "text/html;charset=UTF-8";
        // everything after the marker is copied, including any later parameters.
        String mimeType = inputURL.getContentType();
        if (mimeType == null || mimeType.indexOf("text/html") < 0)
            throw new JSPApiInternalException("WARedirect.UnsupportedContentType");

        int charset = mimeType.toLowerCase().indexOf("charset=");
        String encoding = charset < 0 ? null : mimeType.substring(charset + 8);
        if (encoding != null)
            resp.setContentType("text/html;charset=" + encoding);
        else
            resp.setContentType("text/html");
    }

    private static URLConnection openConnectionWithAgent(URL pageToEnrich,
                                                         PageContext pageContext) throws IOException {

        // openConnection does not connect yet, so a request header can still be set.
        URLConnection inputURL = pageToEnrich.openConnection();

        // The end user's own User-Agent is sent on, so the remote server is asked for the page as
        // that browser would be.
        String userAgent =
            ((HttpServletRequest)pageContext.getRequest()).getHeader("User-Agent");

        if (!"file".equals(pageToEnrich.getProtocol())) {
            inputURL.setRequestProperty("User-Agent", userAgent);
        }
        return inputURL;
    }

    private static InputStream getEmbeddedStream(URL pageURL,
                                                 PageContext pageContext,
                                                 HttpServletResponse resp) throws IOException, JSPApiDataException {

        byte[] htmlBytes;
        // The query of the reconstructed URL, such as "id=3", is what the embedded-object accessor
        // receives as its link.
        String linkURL = pageURL.getQuery();
        EmbeddedObjectAccessQV embeddedAccess = new EmbeddedObjectAccessQV();

        try {
            htmlBytes =
                    embeddedAccess.getEmbededDoc(pageContext.getServletContext(),
                    linkURL,
                    (HttpServletRequest)pageContext.getRequest(), resp);

            // Level 2 is above the printing threshold of debugLog, so this line produces no
            // output.
            debugLog(2,
                     "Embeded getContentType " + embeddedAccess.getContentType());
            if (null == htmlBytes)
                throw new JSPApiDataException("FailedToEnrich",
                                              "Sorry, the embedded object retrieves a null buffer.");

            return new ByteArrayInputStream(htmlBytes);
        } catch (ServletException eex) {
            throw new JSPApiDataException("FailedToEnrich",
                                          "Sorry, the embedded object could not be retrieved.", eex);
        }
    }



    protected void setPreferenceCookies(HttpServletResponse resp,
                                        PageContext pageContext) throws JSPApiException {
        // Each cookie copies one value from the linguistic configuration bean.
        LinguisticConfigBean config =
            getLinguisticConfigBean(pageContext);

        String idiomColor = config.getIdiomColor();
        resp.addCookie(new Cookie(WA_IDIOM_COOKIE, idiomColor));
        String lexemeColor = config.getLexemeColor();
        resp.addCookie(new Cookie(WA_LEXEME_COOKIE, lexemeColor));
        String keyModifier = config.getKeyModifier();
        resp.addCookie(new Cookie(WA_KEY_COOKIE, keyModifier));
        String mouseButton = config.getMouseButton();
        resp.addCookie(new Cookie(WA_MOUSE_COOKIE, mouseButton));
        String targetLanguage = config.getTargetLanguage();
        // "QueryLanguage" means use the current query language, or the favourite query language
        // when that is null or empty; fillTemplate resolves it the same way.
        if (targetLanguage.equals("QueryLanguage")) {
            targetLanguage = getQueryPropertiesBean(pageContext).getQueryLanguage();
            if ((null == targetLanguage) || (0 == targetLanguage.length()))
                targetLanguage = config.getFavoriteQueryLanguage();

        }
        resp.addCookie(new Cookie(WA_TARGET_COOKIE, targetLanguage));
    }

    /**
     * Returns null for a null reader. Every line gets a "\n" appended, so "a\r\nb" becomes
     * "a\nb\n".
     */
    protected static StringBuffer readAllLines(BufferedReader aFileReader) throws IOException {
        if (aFileReader == null)
            return null;
        String oneLine = null;
        StringBuffer inputLines = new StringBuffer();

        while ((oneLine = aFileReader.readLine()) != null) {
            inputLines.append(oneLine).append("\n");
        }

        return inputLines;
    }

    /**
     * The reader is closed on success and before an IOException is rethrown.
     */
    protected StringBuffer readTemplate(String sysPath) throws IOException {
        BufferedReader aFileReader = null;
        try {
            aFileReader = new BufferedReader(
                new FileReader(getServletContext().getRealPath(sysPath)));
            StringBuffer inputLines = readAllLines(aFileReader);
            aFileReader.close();
            return inputLines;

        } catch (IOException e4) {
            if (aFileReader != null)
                aFileReader.close();
            throw e4;
        }
    }

    protected String fillHostAndPort(String htmlTemp) {
        String[] replaceables =
        { HOST_PLACEHOLDER, PORT_PLACEHOLDER };
        String[] newValues =
        { serverHost, serverPort };
        // Placeholders and values are paired by array position: HOST_PLACEHOLDER with serverHost,
        // PORT_PLACEHOLDER with serverPort.
        return StringUtil.replace(htmlTemp, replaceables, newValues, true);
    }

    protected String fillTemplate(String template, URL pageURL,
                                  PageContext pageContext) throws JSPApiException {
        LinguisticConfigBean preference =
            getLinguisticConfigBean(pageContext);
        // The ten markers pair by position with the ten values below, so both arrays must keep the
        // same order and length.
        String[] replaceables =
        { HOST_PLACEHOLDER,
          PORT_PLACEHOLDER,
          "${LANG_LABEL}",
          "${LANG_VALUE}",
          "${USEKEY_LABEL}",
          "${KEY_VALUE}",
          "${USEBTN_LABEL}",
          "${BUTTON_VALUE}",
          "${LINK_LABEL}",
          "${LINK_VALUE}" };
        LocalizationBean local = getLocalizationBean(pageContext);
        String lang = preference.getTargetLanguage();
        if ("QueryLanguage".equals(lang)) {
            lang = getQueryPropertiesBean(pageContext).getQueryLanguage();
            if ((null == lang) || (0 == lang.length()))
                lang = preference.getFavoriteQueryLanguage();
        }
        // Message keys are built from preferences: a key modifier "ctrl" looks up
        // "key.ctrl.ISO88591". The page URL is passed through HtmlUtil.getHTMLString before it is
        // inserted.
        String[] newValuesInISO88601 =
        { serverHost,
          serverPort,
          local.getMessage("WATitleISO88591"),
          local.getTranslation("language", lang),
          local.getMessage("WAKeyISO88591"),
          local.getMessage("key." + preference.getKeyModifier() + ".ISO88591"),
          local.getMessage("WAButtonISO88591"),
          local.getMessage("button." + preference.getMouseButton() +
                           ".ISO88591"),
          local.getMessage("WAOriginalPageLabelISO88591"),
          HtmlUtil.getHTMLString(pageURL.toString()) };

        // The filled snippet is returned with a leading newline.
        return ('\n' +
                StringUtil.replace(template, replaceables, newValuesInISO88601,
                                   true));
    }

    // Only MSIE 5+ and Mozilla 5+ user agents are supported.
    private static boolean isUnsupportedBrowser(HttpServletRequest req) {

        // A missing User-Agent counts as unsupported.
        String versionAgent = req.getHeader("User-Agent");
        if (versionAgent == null)
            return true;
        int posVer = versionAgent.indexOf("MSIE");
        try {
            // For MSIE the three characters after "MSIE " are parsed: "MSIE 6.0;" gives "6.0",
            // that is 6.0, which is supported.
            if (posVer >= 0)
                return
                        Float.parseFloat(versionAgent.substring(posVer + 5,
                                                                posVer + 8)) < 5.000f;

            posVer = versionAgent.indexOf("Mozilla");
            // The length check keeps the substring in range. For Mozilla the two characters after
            // "Mozilla/" are parsed: "Mozilla/5.0" gives "5.", that is 5.0.
            if (posVer < 0 || versionAgent.length() <= (posVer + 10))
                return true;

            return
                    Float.parseFloat(versionAgent.substring(posVer + 8,
                                                            posVer + 10)) < 5.000f;
        } catch (NumberFormatException ex) {
            // Any version text that does not parse as a number counts as unsupported.
            return true;
        }
    }


    /**
     * Only levels 0 and 1 are printed to standard output; higher levels are dropped.
     */
    private static void debugLog(int messageLevel, String message) {

        if (messageLevel <= 1)
            System.out.println("WebAssistantRedirect: " + message);
    }


}
