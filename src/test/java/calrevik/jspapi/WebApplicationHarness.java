package calrevik.jspapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * What the tests of the web application share: the search-server stand-in, started in its
 * own JVM, the application served by Jetty from src/main/webapp, and a browser that keeps
 * its cookies.
 */
abstract class WebApplicationHarness
{
    /**
     * Shared by every test of a class: started once in start() and destroyed in stop().
     */
    private static Process searchServer;
    private static Server jetty;
    static String base;

    CookieManager cookies;
    HttpClient browser;

    @BeforeAll
    static void start() throws Exception
    {
        startSearchServer();
        startJetty(webApplication("/"));
    }

    /** Starts the search-server stand-in on a free port, which the application is told in rmi.port */
    static void startSearchServer() throws Exception
    {
        int rmiPort = freePort();
        searchServer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "calrevik.server.communication.rmi.RmiApiImpl",
            String.valueOf(rmiPort)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(searchServer.getInputStream()));
        for (String line = out.readLine(); !line.startsWith("RmiApi bound on port"); line = out.readLine())
        {
            System.out.println(line);
        }
        System.setProperty("rmi.port", String.valueOf(rmiPort));
        // A hostname given on the command line is kept; only a missing one defaults to loopback.
        if (System.getProperty("java.rmi.server.hostname") == null)
        {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
    }

    /** A port of 127.0.0.1 that nothing listens on (yet) */
    static int freePort() throws Exception
    {
        // Port 0 lets the system pick. The socket is closed on return, so the port is free but not
        // reserved.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** The web application at the context path */
    static WebAppContext webApplication(String contextPath)
    {
        // A relative path, so the tests have to run from the project directory.
        WebAppContext webapp = new WebAppContext("src/main/webapp", contextPath);
        // This list replaces Jetty's default configurations. AnnotationConfiguration registers
        // servlets declared by annotation as well as those in web.xml.
        webapp.setConfigurations(new Configuration[] { new AnnotationConfiguration(), new WebInfConfiguration(),
            new WebXmlConfiguration(), new JettyWebXmlConfiguration() });
        // A failing application makes jetty.start() throw, instead of Jetty serving it as
        // unavailable.
        webapp.setThrowUnavailableOnStartupException(true);
        return webapp;
    }

    /** Serves the handler on a free port of 127.0.0.1, in place of any served before; base is its URL */
    static void startJetty(Handler handler) throws Exception
    {
        // Lets a test serve another handler; base then points at the new server.
        if (jetty != null)
        {
            jetty.stop();
        }
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        jetty.setHandler(handler);
        jetty.start();
        // The real port is read back from the connector. base ends in "/", so paths are passed
        // without a leading slash.
        base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterAll
    static void stop() throws Exception
    {
        jetty.stop();
        searchServer.destroy();
    }

    @BeforeEach
    void newBrowser() throws Exception
    {
        // A fresh cookie store for each test, so no session or remembered login carries over.
        cookies = new CookieManager();
        browser = HttpClient.newBuilder().cookieHandler(cookies).build();
    }

    String logIn(String name, String password, boolean forced) throws Exception
    {
        get("");
        return post("LoginController", "action", "validateLogin", "loginName", name, "loginPassword", password,
            "forcedLogin", String.valueOf(forced));
    }

    /** The id of the current query, as the main page's search form carries it */
    String queryId() throws Exception
    {
        Matcher m = Pattern.compile("name=\"queryId\" value=\"(\\d+)\"").matcher(get("globalFrameset.jsp"));
        assertTrue(m.find());
        return m.group(1);
    }

    /** Searches the domains with the query; its results page, once every source has answered */
    String results(String queryId, String domains, String expression) throws Exception
    {
        post("SearchController", "action", "search", "queryId", queryId, "stringDomains", domains, "expression", expression);
        return results();
    }

    /** The results page, once every source has answered */
    String results() throws Exception
    {
        String page = get("ResultsController?action=displayResult");
        // At most 100 polls, 100 ms apart: about 10 seconds. A page still searching is then
        // returned as it is, and the caller's assertions decide.
        for (int i = 0; i < 100 && page.contains("(searching...)"); i++)
        {
            Thread.sleep(100);
            page = get("ResultsController?action=displayResult");
        }
        return page;
    }

    /** The link of the page that the pattern's first group finds, as a path to get */
    static String link(String page, String pattern)
    {
        Matcher m = Pattern.compile(pattern).matcher(page);
        assertTrue(m.find(), page);
        // Links in HTML escape '&' as "&amp;", which the query string must not keep.
        return m.group(1).replace("&amp;", "&");
    }

    /** The first group of each match of the pattern in the page */
    static List<String> all(String page, String pattern)
    {
        List<String> found = new ArrayList<String>();
        // No match gives an empty list.
        for (Matcher m = Pattern.compile(pattern).matcher(page); m.find();)
        {
            found.add(m.group(1));
        }
        return found;
    }

    String get(String path) throws Exception
    {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    String post(String path, String... form) throws Exception
    {
        StringBuilder body = new StringBuilder();
        // form holds name/value pairs; names may repeat. Only values are encoded, e.g. ("a", "x
        // y", "b", "1") gives "a=x+y&b=1".
        for (int i = 0; i < form.length; i += 2)
        {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(base + path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    String send(HttpRequest.Builder request) throws Exception
    {
        // Only the body is returned; the status is not checked, so error pages reach the
        // assertions as text.
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
