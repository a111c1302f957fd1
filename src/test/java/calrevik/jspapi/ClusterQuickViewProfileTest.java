package calrevik.jspapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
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
import org.junit.jupiter.api.Test;

/**
 * Clustering, quick view and relevance profile of the results, through HTTP as a browser
 * uses them (the application in Jetty, the search-server stand-in in its own JVM).
 */
class ClusterQuickViewProfileTest
{
    private static Process searchServer;
    private static Server jetty;
    private static String base;

    private HttpClient browser;

    @BeforeAll
    static void start() throws Exception
    {
        int rmiPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            rmiPort = socket.getLocalPort();
        }
        searchServer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "calrevik.server.communication.rmi.RmiApiImpl",
            String.valueOf(rmiPort)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(searchServer.getInputStream()));
        for (String line = out.readLine(); !line.startsWith("RmiApi bound on port"); line = out.readLine())
        {
            System.out.println(line);
        }
        System.setProperty("rmi.port", String.valueOf(rmiPort));
        if (System.getProperty("java.rmi.server.hostname") == null)
        {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setConfigurations(new Configuration[] { new AnnotationConfiguration(), new WebInfConfiguration(),
            new WebXmlConfiguration(), new JettyWebXmlConfiguration() });
        webapp.setThrowUnavailableOnStartupException(true);
        jetty.setHandler(webapp);
        jetty.start();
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
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        get("");
    }

    @Test
    void clustersOfTheHitsAndTheHitsOfOneCluster() throws Exception
    {
        search("search");
        String tree = get("ResultsController?action=displayClusterFrm");
        for (int i = 0; i < 50 && tree.contains("id=\"waitingCluster\""); i++)
        {
            Thread.sleep(100);
            tree = get("ResultsController?action=displayClusterFrm");
        }
        Matcher cluster = Pattern.compile("current=(\\d+)\" target=\"_parent\">Document Clustering \\((\\d+)\\)<").matcher(tree);
        assertTrue(cluster.find(), tree);
        assertEquals("2", cluster.group(2));

        get("ResultsController?action=selectCluster&current=" + cluster.group(1));
        tree = get("ResultsController?action=displayClusterFrm");
        assertTrue(tree.contains("<b>Document Clustering (2)</b>") && tree.contains("action=allResults"));
        get("ResultsController?action=allResults");
        assertFalse(get("ResultsController?action=displayClusterFrm").contains("<b>"));
        assertTrue(get("ResultsController?action=selectCluster&current=999").contains("id=\"InternalErrorView\""));
    }

    @Test
    void quickViewShowsTheSentencesOfTheQueryWord() throws Exception
    {
        search("clustering");
        Matcher hit = Pattern.compile("sequenceNumber=(\\d+)\"[^>]*>quick view<").matcher(get("ResultsController?action=displayResult"));
        assertTrue(hit.find());
        String view = get("QuickViewController?action=doQuickView&sequenceNumber=" + hit.group(1));
        assertTrue(view.contains("<li>Document <b>clustering</b> helps users who type short queries"), view);
        assertFalse(view.contains("<li class=\"selected\">"));

        assertTrue(get("QuickViewController?action=highlightQuickView&selected_keyword=clustering")
            .contains("<li class=\"selected\">Document <b>clustering</b> helps"));
        assertTrue(get("QuickViewController?action=zoom").contains("id=\"UnknownAction\""));
    }

    @Test
    void aPositiveHitPutsTheHitsLikeItFirst() throws Exception
    {
        search("search");
        String id = queryId();
        String hits = get("ResultsController?action=displayResult");
        Matcher hit = Pattern.compile("sequenceNumber=(\\d+)\"[^>]*>quick view<").matcher(
            hits.substring(hits.indexOf("Query expansion with a terminology database")));
        assertTrue(hit.find());

        get("ProfileController?action=addEntry&elt=" + hit.group(1) + "&pos=true&type=Text&queryId=" + id);
        hits = get("ResultsController?action=displayResult");
        assertTrue(hits.indexOf("Query expansion with a terminology database") < hits.indexOf("Translation tools for multilingual search"));
        assertTrue(hits.indexOf("Translation tools for multilingual search") < hits.indexOf("Search engine makers bet on clustering"));
        String profile = get("ProfileController?action=displayProfile");
        assertTrue(profile.contains("+ Text: query, expansion"), profile);

        get("ProfileController?action=removeEntry&elt=" + hit.group(1) + "&pos=true&queryId=" + id);
        assertTrue(get("ProfileController?action=displayProfile").contains("id=\"emptyProfile\""));
    }

    private void search(String expression) throws Exception
    {
        send(HttpRequest.newBuilder(URI.create(base + "SearchController"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("action=search&queryId=0&stringDomains=News&expression=" + expression)));
        for (int i = 0; i < 100 && get("ResultsController?action=displayResult").contains("(searching...)"); i++)
        {
            Thread.sleep(100);
        }
    }

    /** The id of the current query, as the main page's search form carries it */
    private String queryId() throws Exception
    {
        Matcher m = Pattern.compile("name=\"queryId\" value=\"(\\d+)\"").matcher(get("globalFrameset.jsp"));
        assertTrue(m.find());
        return m.group(1);
    }

    private String get(String path) throws Exception
    {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    private String send(HttpRequest.Builder request) throws Exception
    {
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
