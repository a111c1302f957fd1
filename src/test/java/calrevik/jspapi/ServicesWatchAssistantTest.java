/*
 * Exercises the query services, the watched-URL list, the Web Assistant, single sign-on, the
 * access log and the localised-property tag over HTTP. Before the tests, a local HTTP server is
 * started to serve a French page, and Jetty is started with the application at / and again at /sso
 * behind two request filters. Every request sent through send carries a fixed User-Agent, and the
 * browser follows redirects. Tests that must see a 302 build their own client that does not follow
 * redirects, sharing the same cookie store. Some checks read files and a database that the
 * application writes under target.
 */
package calrevik.jspapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import calrevik.securityapi.siteminder.agent.SiteMinderAgentFilter;
import calrevik.securityapi.siteminder.client.SSOFilter;

/**
 * Query-service proposals, the watched-URL list, the Web Assistant, single sign-on, the access
 * log and the localised-property tag, through HTTP as a browser uses them. The application is
 * also served at /sso behind the SiteMinder agent's stand-in and SSOFilter; the pages opened
 * through the Web Assistant come from a local HTTP server.
 */
class ServicesWatchAssistantTest extends WebApplicationHarness
{
    /**
     * This server is shared by every test and stopped after all of them have run.
     */
    private static HttpServer pages;
    private static String pagesBase;

    /** Runs after the harness's start: the pages, and the application served again at / and at /sso */
    @BeforeAll
    static void startPagesAndSso() throws Exception
    {
        // Port 0 lets the system pick a free port, and pagesBase records the one chosen.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/page.html", exchange -> {
            byte[] page = ("<html><head><title>Moteurs</title></head><body><p>Le moteur de recherche trouve les documents.</p>"
                + "<a href=\"other.html\">suite</a></body></html>").getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The exact byte length is sent, so the page is not sent chunked.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(page);
            }
        });
        pages.start();
        pagesBase = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(webApplication("/"));
        WebAppContext sso = webApplication("/sso");
        // The two filters are added in this order for REQUEST dispatches only: the agent filter
        // first, then SSOFilter.
        sso.addFilter(SiteMinderAgentFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        sso.addFilter(SSOFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        contexts.addHandler(sso);
        startJetty(contexts);
    }

    @AfterAll
    static void stopPages()
    {
        pages.stop(0);
    }

    /** A browser that follows redirections and that the Web Assistant supports */
    @BeforeEach
    @Override
    void newBrowser()
    {
        cookies = new CookieManager();
        // Following redirects with NORMAL means redirects from https to http are not followed.
        browser = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    @Override
    String send(HttpRequest.Builder request) throws Exception
    {
        return super.send(request.header("User-Agent", USER_AGENT));
    }

    private static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64)";

    @Test
    void acceptTheSpellCheckersProposal() throws Exception
    {
        logIn("alice", "wonderland", true);
        // The misspelled word finds no hits. Its query id is still needed to ask for proposals.
        assertTrue(results("0", "News", "serch").contains("<span id=\"total\">0</span>"));
        String id = queryId();

        // Service 1 offers "search" as proposal 0/0.
        String proposals = get("ResultsController?action=showService&service=1&queryId=" + id);
        assertTrue(proposals.contains("<b class=\"service\">spell</b>"), proposals);
        assertTrue(proposals.contains("<option value=\"0/0\">search</option>"), proposals);

        // Accepting proposal 0/0 puts "search" into the search form's expression field. Running
        // the results again then finds its hits.
        assertTrue(post("ResultsController", "action", "service", "queryId", id, "proposal0", "0/0")
            .contains("name=\"expression\" size=\"50\" value=\"search\""));
        assertTrue(results().contains("Federated search reaches the enterprise"));
    }

    @Test
    void theWrapperProposesTheResultAttributeOfItsBackend() throws Exception
    {
        logIn("alice", "wonderland", true);
        results("0", "News", "search");
        // the related terms of the glossary's terms holding "search"
        String proposals = get("ResultsController?action=showService&service=3&queryId=" + queryId());
        // Both related terms must be offered as options.
        assertTrue(proposals.contains(">retrieval system</option>") && proposals.contains(">metasearch</option>"), proposals);
        // the getLocalizedProp tag names the attribute the expression constrains
        assertTrue(proposals.contains("<span class=\"attribute\">Full text</span>"), proposals);
    }

    @Test
    void watchedUrlsAreKeptForTheUser() throws Exception
    {
        logIn("alice", "wonderland", true);
        // This configures the glossary backend with a login and password. The login keys the watch
        // list, as the database check at the end shows.
        post("DomainsController", "action", "setDomains", "queryId", "0", "domains", "Reference", "backends",
            "Reference/glossary", "maaConfiguration", "true", "maaBackends", "glossary", "glossary/loginName", "librarian",
            "glossary/loginPassword", "shelves");
        // The nanosecond suffix keeps the titles unique, since the watch table persists in
        // target/watch between runs.
        String run = String.valueOf(System.nanoTime());
        post("WatchUrlController", "action", "watchSaveEntry", "id", "-1", "title", "Daily " + run,
            "url", "127.0.0.1/daily.html", "domain", "News");
        String list = post("WatchUrlController", "action", "watchSaveEntry", "id", "-1", "title", "Weekly " + run,
            "url", "http://127.0.0.1/weekly.html", "domain", "News");
        // Both ids are read from the list returned by the last save.
        String daily = entryId(list, "Daily " + run);
        String weekly = entryId(list, "Weekly " + run);

        assertTrue(get("WatchUrlController?action=watchEditEntry&id=" + daily).contains("value=\"Daily " + run + "\""));
        // Saving with an existing id edits that entry in place, so the same id must later carry
        // the new title.
        post("WatchUrlController", "action", "watchSaveEntry", "id", daily, "title", "Morning " + run,
            "url", "http://127.0.0.1/daily.html", "domain", "News");
        get("WatchUrlController?action=watchDeleteEntry&id=" + weekly);

        // A new browser and login show that the edit and the deletion were stored, not just kept
        // in the session.
        newBrowser();
        logIn("alice", "wonderland", true);
        list = get("WatchUrlController?action=watchDisplayList");
        assertEquals(daily, entryId(list, "Morning " + run));
        assertTrue(list.contains("http://127.0.0.1/daily.html"));
        assertFalse(list.contains("Daily " + run) || list.contains("Weekly " + run));
        // A negative id that matches no entry gives the invalid-id error.
        assertTrue(get("WatchUrlController?action=watchEditEntry&id=-7").contains("id=\"WatchUrlInvalidIdEdit\""));

        // the back-end password that keys the list is not kept in the table
        try (Connection db = DriverManager.getConnection("jdbc:h2:./target/watch/watchurl", "sa", "");
            ResultSet rows = db.createStatement().executeQuery("SELECT Login FROM WATCHURL WHERE Title = 'Morning " + run + "'"))
        {
            // The stored login begins with the user name and a bracket, and does not contain the
            // backend password.
            assertTrue(rows.next() && rows.getString(1).startsWith("librarian[") && !rows.getString(1).contains("shelves"));
        }
    }

    @Test
    void aPageOpenedThroughTheWebAssistantComesBackEnriched() throws Exception
    {
        logIn("alice", "wonderland", true);
        // Following a hit's Web Assistant link returns the document together with the assistant's
        // info element.
        String document = get(link(results("0", "News", "federated"), "class=\"webAssistant\" href=\"([^\"]*)\""));
        assertTrue(document.contains("Large companies are adopting federated search") && document.contains("id=\"xwaInfo\""), document);

        // The assistant fetches the page from the local server and adds a base element pointing at
        // it, so relative links resolve against the original site.
        String page = get("WebAssistantRedirect?link=" + pagesBase + "page.html");
        assertTrue(page.contains("<base href=\"" + pagesBase + "page.html\">"), page);
        assertTrue(page.contains("Le moteur de recherche trouve les documents."));
        // its links are rewritten to come back through the Web Assistant, the bar links the original page
        assertTrue(page.contains("var xwa_server = \"" + base + "\";") && page.contains("\"WebAssistantRedirect?link=\""));
        assertTrue(page.contains("<a href=\"" + pagesBase + "page.html\">"));
        // a link to a quoted phrase of the page is escaped in the bar and the base
        page = get("WebAssistantRedirect?link=" + URLEncoder.encode(pagesBase + "page.html#\"moteur\"", StandardCharsets.UTF_8));
        assertTrue(page.contains("<a href=\"" + pagesBase + "page.html#&quot;moteur&quot;\">")
            && page.contains("<base href=\"" + pagesBase + "page.html#&quot;moteur&quot;\">"), page);

        // Nothing listens on a free port, so the fetch fails and the assistant redirects the
        // browser to the link itself.
        String unreachable = "http://127.0.0.1:" + freePort() + "/gone.html";
        // This client does not follow redirects, so the 302 and its Location header can be
        // checked, while the session cookie is shared.
        HttpResponse response = HttpClient.newBuilder().cookieHandler(cookies).build().send(
            request("WebAssistantRedirect?link=" + unreachable).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(302, response.statusCode());
        assertEquals(unreachable, response.headers().firstValue("Location").get());

        // a local file is no http(s) page: handed back to the browser, not read by the server
        File local = new File("target/wa-local.html");
        Files.write(local.toPath(), "<html><body><p>Fichier local</p></body></html>".getBytes(StandardCharsets.ISO_8859_1));
        HttpResponse<String> file = HttpClient.newBuilder().cookieHandler(cookies).build().send(
            request("WebAssistantRedirect?link=" + local.toURI()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, file.statusCode());
        assertFalse(file.body().contains("Fichier local"));
    }

    @Test
    void translateAWordOfAPage() throws Exception
    {
        get("");
        String result = translate("Le moteur de recherche trouve les documents.", 5);
        assertTrue(result.contains("<td class=\"source\">moteur de recherche</td>"), result);
        assertTrue(result.contains("<td class=\"target\">search engine</td>"));
        assertTrue(result.contains("ChangeIdiomColor(-2,17)"));

        result = translate("Le moteur dort.", 11);
        assertTrue(result.contains("<td class=\"source\">dort</td>") && result.contains("<td class=\"target\">No translation</td>"));
        // A word in no known language gives the guess-language error.
        assertTrue(translate("Xyzzy.", 1).contains("title=\"WAService.GuessLanguageError\""));
        // without a source language, the language is guessed
        assertTrue(get("WebAssistantServices?service=translation&sentence=moteur&position=2&targetLanguage=english")
            .contains("<td class=\"target\">engine</td>"));
        // once the service is open, a session without a client is still told it expired
        newBrowser();
        // The fresh browser has no session cookie, so the translation service reports an expired
        // session.
        assertTrue(translate("Le moteur dort.", 4).contains("id=\"ExpiredSession\""));
    }

    @Test
    void singleSignOnLogsTheUserIn() throws Exception
    {
        // This client has no cookie store, so each request carries only the SMSESSION cookie and
        // SM_USER header given here.
        HttpClient agent = HttpClient.newBuilder().build();
        String page = agent.send(request("sso/").header("Cookie", "SMSESSION=alice").header("SM_USER", "alice").build(),
            HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page.contains("logged in as <span id=\"user\">alice</span>"), page);

        // Without a ticket, the request is redirected to the login path, with a target parameter.
        HttpResponse response = agent.send(request("sso/").build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").get().contains("/sso/smlogin?target="));

        // the session's ticket changes: its user is logged in
        HttpCookie ticket = new HttpCookie("SMSESSION", "alice");
        ticket.setPath("/");
        cookies.getCookieStore().add(URI.create(base), ticket);
        assertTrue(get("sso/").contains("logged in as <span id=\"user\">alice</span>"));
        cookies.getCookieStore().remove(URI.create(base), ticket);
        ticket = new HttpCookie("SMSESSION", "bob");
        ticket.setPath("/");
        cookies.getCookieStore().add(URI.create(base), ticket);
        assertTrue(get("sso/").contains("logged in as <span id=\"user\">bob</span>"));

        // a ticket the search server doesn't know
        assertEquals(500, agent.send(request("sso/").header("Cookie", "SMSESSION=mallory").header("SM_USER", "mallory").build(),
            HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    void aSearchLeavesItsLineInTheAccessLog() throws Exception
    {
        // The nanosecond word makes the expression unique, so the match found belongs to this
        // search.
        String word = "w" + System.nanoTime();
        logIn("alice", "wonderland", true);
        results("0", "News", word);
        // The log file is named after today's date in yyyy-MM-dd form.
        String log = new String(Files.readAllBytes(new File("target/logs/ao_access_log."
            + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt").toPath()), StandardCharsets.UTF_8);
        // The pattern requires a bracketed timestamp with a zone offset, then the quoted POST
        // request line whose query string ends in this expression.
        assertTrue(Pattern.compile("\\[\\d\\d/\\w+/\\d{4}:[\\d:]+ [+-]\\d{4}\\] \"POST /SearchController\\?action=search&.*expression="
            + word).matcher(log).find(), log);
        // Result display requests are not logged, and the password never appears in the log.
        assertFalse(log.contains("action=displayResult"));
        assertFalse(log.contains("wonderland"));
    }

    private String translate(String sentence, int position) throws Exception
    {
        // The sentence is URL-encoded because it holds spaces and punctuation, and position is
        // passed as given.
        return get("WebAssistantServices?service=translation&sentence=" + URLEncoder.encode(sentence, StandardCharsets.UTF_8)
            + "&position=" + position + "&sourceLanguage=unknown&targetLanguage=english");
    }

    private static String entryId(String list, String title)
    {
        // This matches the row whose second cell is exactly the title and returns the number after
        // "entry" in the row's id.
        Matcher m = Pattern.compile("id=\"entry(\\d+)\">\\s*<td>[^<]*</td>\\s*<td>" + title + "</td>").matcher(list);
        assertTrue(m.find(), list);
        return m.group(1);
    }

    private static HttpRequest.Builder request(String path)
    {
        // Requests built here skip send, so the User-Agent header is added again.
        return HttpRequest.newBuilder(URI.create(base + path)).header("User-Agent", USER_AGENT);
    }
}
