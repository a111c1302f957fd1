package calrevik.jspapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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
 * The core jobs of the web application, through HTTP as a browser uses them: the
 * application is served by Jetty from src/main/webapp and talks to the search-server
 * stand-in, started in its own JVM.
 */
class WebApplicationTest
{
    private static Process searchServer;
    private static Server jetty;
    private static String base;

    private CookieManager cookies;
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
    void newBrowser()
    {
        cookies = new CookieManager();
        browser = HttpClient.newBuilder().cookieHandler(cookies).build();
    }

    @Test
    void logInAndOut() throws Exception
    {
        assertTrue(get("").contains("shared account"));
        assertTrue(logIn("alice", "wonderland", true).contains("logged in as <span id=\"user\">alice</span>"));
        assertTrue(get("LoginController?action=logout").contains("shared account"));
    }

    @Test
    void wrongPasswordShowsTheLoginPage() throws Exception
    {
        String page = logIn("alice", "rabbit", true);
        assertTrue(page.contains("name=\"loginPassword\""));
        assertTrue(page.contains("id=\"WrongLogin\""));
    }

    @Test
    void accountInUseNeedsAForcedLoginAndARememberedLoginComesBack() throws Exception
    {
        get("");
        post("LoginController", "action", "validateLogin", "loginName", "bob", "loginPassword", "builder",
            "forcedLogin", "true", "rememberedPwd", "true");
        HttpCookie remembered = cookies.getCookieStore().getCookies().stream()
            .filter(c -> c.getName().equals("aOId")).findFirst().get();
        get("LoginController?action=logout");

        // a new browser that kept only the remembered login
        newBrowser();
        cookies.getCookieStore().add(URI.create(base), remembered);
        assertTrue(get("").contains("logged in as <span id=\"user\">bob</span>"));

        newBrowser();
        assertTrue(logIn("bob", "builder", false).contains("id=\"LoginInUsed\""));
        assertTrue(logIn("bob", "builder", true).contains("logged in as <span id=\"user\">bob</span>"));
    }

    @Test
    void searchTwoBackendsAndSortTheHits() throws Exception
    {
        logIn("alice", "wonderland", true);
        post("SearchController", "action", "search", "queryId", "0", "expression", "clustering", "stringDomains", "News");
        String results = results();
        assertTrue(results.matches("(?s).*id=\"source-newswire\"><td>newswire</td><td>done</td><td>1<.*"));
        assertTrue(results.matches("(?s).*id=\"source-techjournal\"><td>techjournal</td><td>done</td><td>1<.*"));

        String byTitle = get("ResultsController?action=sortResults&queryId=" + queryId() + "&sort=title");
        assertTrue(0 < byTitle.indexOf("Document clustering of search results")
            && byTitle.indexOf("Document clustering of search results") < byTitle.indexOf("Search engine makers bet on clustering"));
        String byDate = get("ResultsController?action=sortResults&queryId=" + queryId() + "&sort=date");
        assertTrue(0 < byDate.indexOf("Search engine makers bet on clustering")
            && byDate.indexOf("Search engine makers bet on clustering") < byDate.indexOf("Document clustering of search results"));
    }

    @Test
    void stopAndRefineASearch() throws Exception
    {
        get("");
        post("SearchController", "action", "search", "queryId", "0", "expression", "search", "stringDomains", "News");
        String id = queryId();
        assertFalse(get("SearchController?action=stopQuery&queryId=" + id).contains("action=stopQuery"));
        assertTrue(results().contains("<td>techjournal</td><td>failed</td><td>0</td>"));

        // the refined expression is searched again
        String page = post("SearchController", "action", "refineQuery", "queryId", id, "constraint", "clustering");
        Matcher refined = Pattern.compile("name=\"expression\" size=\"50\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(refined.find() && page.contains("onload=\"document.forms.searchForm.submit()\""));
        post("SearchController", "action", "search", "queryId", id, "expression", refined.group(1), "stringDomains", "News");
        String results = results();
        assertTrue(results.contains("Document clustering of search results"));
        assertFalse(results.contains("Federated search reaches the enterprise"));
    }

    @Test
    void advancedSearchWithAConstraint() throws Exception
    {
        logIn("alice", "wonderland", true);
        assertTrue(get("SearchController?action=displayAdvancedSearch&queryId=0&stringDomains=News&expression=")
            .contains("name=\"selectedQueryableAttribute\""));
        String id = queryId();
        assertTrue(post("SearchController", "action", "addQueryableConstraint", "queryId", id, "stringDomains", "News",
            "selectedQueryableAttribute", "author", "selectedQueryableOperator", "CONTAINS", "queryableExpr", "Keller")
            .contains("Keller"));
        assertTrue(post("SearchController", "action", "advancedSearch", "queryId", id, "stringDomains", "News")
            .contains("id=\"InvalidFilteringLevel\""));

        post("SearchController", "action", "advancedSearch", "queryId", id, "stringDomains", "News", "filteringLevel", "0");
        String results = results();
        assertTrue(results.contains("Federated search reaches the enterprise"));
        assertTrue(results.contains("Central bank keeps rates unchanged"));
        assertFalse(results.contains("Document clustering"));
    }

    @Test
    void nameQueriesAndMoveBetweenTabs() throws Exception
    {
        logIn("alice", "wonderland", true);
        post("SearchController", "action", "search", "queryId", "0", "expression", "federated", "stringDomains", "News");
        String first = queryId();
        assertTrue(post("SearchController", "action", "setQueryName", "queryId", first, "queryName", " ")
            .contains("id=\"EmptyQueryName\""));
        assertTrue(post("SearchController", "action", "setQueryName", "queryId", first, "queryName", "Federated")
            .contains("id=\"named\""));

        get("QueryListController?action=newQuery");
        String second = queryId();
        assertFalse(second.equals(first));
        assertTrue(get("queryList.jsp").contains("loadId=" + first + "\" target=\"_top\">Federated</a>"));

        // the queries are kept for the next login, where the saved one is loaded again
        get("LoginController?action=logout");
        logIn("alice", "wonderland", true);
        Matcher saved = Pattern.compile("loadId=(\\d+)\" target=\"_top\">Federated<").matcher(get("queryList.jsp"));
        assertTrue(saved.find());
        first = saved.group(1);
        assertTrue(get("QueryListController?action=loadQuery&loadId=" + first).contains("name=\"expression\" size=\"50\" value=\"federated\""));
        assertEquals(first, queryId());
        assertTrue(results().contains("Federated search reaches the enterprise"));

        get("QueryListController?action=deleteQuery");
        assertFalse(first.equals(queryId()));
        assertFalse(get("queryList.jsp").contains("loadId=" + first + "\""));
    }

    @Test
    void chooseTheDomains() throws Exception
    {
        logIn("alice", "wonderland", true);
        assertTrue(get("globalFrameset.jsp?action=displayDomains").contains("value=\"Reference/glossary\""));
        assertTrue(post("DomainsController", "action", "setDomains", "queryId", "0", "domains", "News",
            "domains", "Reference", "domains", "News", "backends", "News/newswire").contains("id=\"TooManySelectedDomain\""));

        post("DomainsController", "action", "setDomains", "queryId", "0", "domains", "Reference", "backends",
            "Reference/glossary");
        post("SearchController", "action", "search", "queryId", queryId(), "expression", "search", "stringDomains", "Reference");
        String results = results();
        assertTrue(results.contains("id=\"source-glossary\""));
        assertFalse(results.contains("id=\"source-newswire\""));
    }

    @Test
    void theLoginOfABackEnd() throws Exception
    {
        logIn("alice", "wonderland", true);
        assertTrue(get("globalFrameset.jsp?action=displayDomains").contains("name=\"glossary/loginPassword\""));
        String[] domains = { "action", "setDomains", "queryId", "0", "domains", "Reference", "backends", "Reference/glossary",
            "maaConfiguration", "true", "maaBackends", "glossary", "glossary/loginName", "librarian", "glossary/loginPassword", "dust" };
        post("DomainsController", domains);
        post("SearchController", "action", "search", "queryId", queryId(), "expression", "federated", "stringDomains", "Reference");
        assertTrue(results().contains("<td>glossary</td><td>failed</td><td>0</td>"));

        domains[3] = queryId();
        domains[domains.length - 1] = "shelves";
        post("DomainsController", domains);
        post("SearchController", "action", "search", "queryId", domains[3], "expression", "federated", "stringDomains", "Reference");
        assertTrue(results().contains("<td>glossary</td><td>done</td><td>1</td>"));
    }

    private String logIn(String name, String password, boolean forced) throws Exception
    {
        get("");
        return post("LoginController", "action", "validateLogin", "loginName", name, "loginPassword", password,
            "forcedLogin", String.valueOf(forced));
    }

    /** The id of the current query, as the main page's search form carries it */
    private String queryId() throws Exception
    {
        Matcher m = Pattern.compile("name=\"queryId\" value=\"(\\d+)\"").matcher(get("globalFrameset.jsp"));
        assertTrue(m.find());
        return m.group(1);
    }

    /** The results page, once every source has answered */
    private String results() throws Exception
    {
        String page = get("ResultsController?action=displayResult");
        for (int i = 0; i < 100 && page.contains("(searching...)"); i++)
        {
            Thread.sleep(100);
            page = get("ResultsController?action=displayResult");
        }
        return page;
    }

    private String get(String path) throws Exception
    {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    private String post(String path, String... form) throws Exception
    {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
        {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(base + path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private String send(HttpRequest.Builder request) throws Exception
    {
        // a language the application does not offer, and any other
        return browser.send(request.header("Accept-Language", "de,*").build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
