/*
 * Checks the consult, export, PDF report, document retrieval, password, preferences and scheduling
 * features over HTTP, each from a logged-in session. Marks chosen on the consult page pass into
 * the export, and the exported XML must list exactly the marked titles in the same order. One test
 * does not use the web application: it builds a ReportTemplateConfig directly, against a small
 * local HTTP server that streams templates without a length. The preference and scheduling tests
 * post a form, log out, log in again, and check that the values were kept.
 */
package calrevik.jspapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/**
 * Consult, documents and export; password, preferences and scheduling: through HTTP as a
 * browser uses them (the application in Jetty, the search-server stand-in in its own JVM).
 */
class ConsultExportSettingsTest extends WebApplicationHarness
{
    @Test
    void markTwoHitsAndExportOnlyThoseAsXml() throws Exception
    {
        String id = search("alice", "wonderland", "search");
        // the consult link of the results page
        Matcher hits = Pattern.compile("name=\"mark\" value=\"(\\d+)\"></td>\\s*<td><a class=\"title\"[^>]*>([^<]*)<").matcher(
            get(link(get("ResultsController?action=displayResult"), "href=\"(ConsultController\\?action=consult&amp;queryId=" + id + ")\"")));
        List marked = new ArrayList();
        List titles = new ArrayList();
        // Only the second and fourth rows (i = 1 and 3) are marked, so the export must not simply
        // return everything.
        for (int i = 0; hits.find(); i++)
        {
            if (i == 1 || i == 3)
            {
                marked.add(hits.group(1));
                titles.add(hits.group(2));
            }
        }
        assertEquals(2, marked.size());

        // the marks are kept, and the consult popup goes on to the export popup
        assertTrue(post("ConsultController", "action", "consult", "subAction", "select", "queryId", id,
            "markedResultList", String.join(",", marked), "urlRedirect", "consult/export.jsp").contains("name=\"type\" value=\"xml\""));
        // the export link of the results page hands the marks on
        get(link(get("ResultsController?action=displayResult"), "class=\"export\" href=\"(ExportController\\?action=displayExport"
            + "&amp;subAction=exportInitSelected&amp;markedResultList=[\\d,]+&amp;queryId=" + id + ")\""));
        // selected=true restricts the export to the marked hits. The response links to the
        // generated report.
        String export = post("ExportController", "action", "displayExport", "subAction", "exportDisplay", "queryId", id,
            "type", "xml", "selected", "true");
        Matcher report = Pattern.compile("class=\"report\" href=\"([^\"]*)\"").matcher(export);
        assertTrue(report.find(), export);

        // The XML titles must match the marked titles one for one and in order, so list equality
        // checks both content and ordering.
        Matcher reported = Pattern.compile("<attr name=\"title\" nameLoc=\"Title\">([^<]*)<").matcher(get(report.group(1)));
        List xmlTitles = new ArrayList();
        while (reported.find())
        {
            xmlTitles.add(reported.group(1));
        }
        assertEquals(titles, xmlTitles);
    }

    @Test
    void thePdfReportHoldsTheTitlesOfTheHits() throws Exception
    {
        search("alice", "wonderland", "clustering");
        // The body is read as raw bytes so PDFBox can parse it, and its text extracted.
        HttpResponse pdf = browser.send(HttpRequest.newBuilder(URI.create(base + "PdfReportController?selected=false")).build(),
            HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").get());
        String text = new PDFTextStripper().getText(Loader.loadPDF((byte[]) pdf.body()));
        assertTrue(text.contains("User: alice"), text);
        assertTrue(text.contains("Title: Search engine makers bet on clustering"), text);
        assertTrue(text.contains("Title: Document clustering of search results"), text);
    }

    @Test
    void aDocumentOpenedFromTheResultsArrivesWithItsBytesAndType() throws Exception
    {
        search("alice", "wonderland", "clustering");
        // Group 1 is the document link served by get, and group 2 is the source name shown beside
        // it. The source name also names the directory holding that source's files.
        Matcher hit = Pattern.compile("href=\"(get\\?[^\"]*)\"[^>]*>[^<]*</a>\\s*<span class=\"source\">([^<]*)<")
            .matcher(get("ResultsController?action=displayResult"));
        assertTrue(hit.find());
        HttpResponse document = browser.send(HttpRequest.newBuilder(URI.create(base + hit.group(1))).build(),
            HttpResponse.BodyHandlers.ofByteArray());
        assertTrue(document.headers().firstValue("Content-Type").get().startsWith("text/html"));
        // A get request with no parameters produces the error page, with this message in the
        // MESSAGE row.
        assertTrue(get("get").matches("(?s).*MESSAGE:</th><td>[^<]*Unable to process embedded object request.*"));
        byte[] bytes = (byte[]) document.body();
        boolean same = false;
        // The test passes if any one file in the source's directory is byte-for-byte equal to the
        // served document.
        for (File file : new File("stubs/server-data", hit.group(2)).listFiles())
        {
            same = same || Arrays.equals(Files.readAllBytes(file.toPath()), bytes);
        }
        assertTrue(same);
    }

    @Test
    void exportNeedsAMarkedHitAndAKnownReportType() throws Exception
    {
        String id = search("alice", "wonderland", "search");
        // An empty mark list clears the earlier marks, so an export of only the selected hits then
        // reports that no result is selected.
        post("ConsultController", "action", "consult", "subAction", "select", "queryId", id, "markedResultList", "");
        assertTrue(post("ExportController", "action", "displayExport", "subAction", "exportDisplay", "queryId", id,
            "type", "xml", "selected", "true").contains("id=\"NoSelectedResult\""));
        // "doc" is not an accepted report type, even when all hits are exported.
        assertTrue(post("ExportController", "action", "displayExport", "subAction", "exportDisplay", "queryId", id,
            "type", "doc", "selected", "false").contains("id=\"UnknownReportType\""));
    }

    @Test
    void aReportTemplateServedWithoutALengthLoadsAndAChosenCachedOneIsUsed() throws Exception
    {
        // /conf/a_en.rtl holds the template titled "a"; sent chunked, with no content length
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The template's title is the single character at index 6 of the request path, which is
        // "a" for /conf/a_en.rtl. A response length of 0 makes the server send the body chunked.
        server.createContext("/conf/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(("${title}" + exchange.getRequestURI().getPath().charAt(6) + "${/title}").getBytes());
            exchange.close();
        });
        server.start();
        try
        {
            java.net.URL documentBase = new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            java.util.Properties props = new java.util.Properties();
            props.setProperty("calrevik.reportTemplates", "a,b");
            props.setProperty("calrevik.template.a", "a.rtl");
            props.setProperty("calrevik.template.b", "b.rtl");
            // The proxy answers getDocumentBase with the local server's URL and getProperty from
            // props, and returns null for every other method. It stands in as the application
            // object that ReportTemplateConfig reads its configuration from.
            calrevik.ui.Calrevik app = (calrevik.ui.Calrevik) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { calrevik.ui.Calrevik.class }, (proxy, method, args) -> method.getName().equals("getDocumentBase") ? documentBase
                    : method.getName().equals("getProperty") ? props.getProperty((String) args[0]) : null);
            calrevik.util.ReportTemplateConfig templates = new calrevik.util.ReportTemplateConfig(app, "a");
            assertEquals("a", templates.getTemplateTitle());
            // Switching to b loads b.rtl. Switching back to a must again give "a", not the last
            // template loaded.
            templates.setTemplateName("b");
            assertEquals("b", templates.getTemplateTitle());
            templates.setTemplateName("a");
            assertEquals("a", templates.getTemplateTitle());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void changeThePasswordAndLogInWithTheNewOne() throws Exception
    {
        logIn("bob", "builder", true);
        // A confirmation that differs from the new password is rejected, and the password stays
        // unchanged.
        assertTrue(post("PasswordController", "action", "changePassword", "oldPassword", "builder", "newPassword", "mixer",
            "confirmPassword", "mixes").contains("id=\"WrongConfirmPassword\""));
        post("PasswordController", "action", "changePassword", "oldPassword", "builder", "newPassword", "mixer",
            "confirmPassword", "mixer");
        get("LoginController?action=logout");
        // After the change, the old password fails and the new one succeeds.
        assertTrue(logIn("bob", "builder", true).contains("id=\"WrongLogin\""));
        assertTrue(logIn("bob", "mixer", true).contains("logged in as <span id=\"user\">bob</span>"));
    }

    @Test
    void twentyResultsPerPageAfterANewLogin() throws Exception
    {
        // an account that never saved its preferences has the defaults
        assertTrue(logIn("alice", "wonderland", true).contains("href=\"style2.css\""));
        // The 1024 and style2.css options come checked by default.
        String preferences = get("globalFrameset.jsp?action=displayPreferences");
        assertTrue(preferences.contains("value=\"1024\" checked>") && preferences.contains("value=\"style2.css\" checked>"));
        // The array holds name/value pairs: index 7 is the body length (150) and index 11 is the
        // tooltip length (300).
        String[] form = { "action", "setPreferences", "page", "true", "resPage", "20", "body", "150", "textSize", "style3.css",
            "tooltip", "300", "screenSize", "800", "favoriteServ", "1", "serviceLanguages", "english", "serviceDisplayed", "true" };
        post("PreferencesController", form);
        get("LoginController?action=logout");

        search("alice", "wonderland", "search");
        assertTrue(get("globalFrameset.jsp?action=displayPreferences").contains("<option value=\"20\" selected>"));
        // The chosen screen size of 800 becomes the page's body width.
        assertTrue(get("globalFrameset.jsp").contains("body { width: 800px; }"));
        String results = get("ResultsController?action=displayResult");
        assertTrue(results.contains("href=\"style3.css\""));
        Matcher total = Pattern.compile("id=\"total\">(\\d+)<").matcher(results);
        assertTrue(total.find());
        // Splitting on the result marker gives one more piece than there are hits, so a page of 20
        // is checked against min(20, total).
        assertEquals(Math.min(20, Integer.parseInt(total.group(1))), results.split("class=\"result\"").length - 1);
        // The longest body and tooltip texts equal the chosen limits exactly, which shows the
        // texts are cut at those lengths.
        assertEquals(150, longest(results, BODY));
        assertEquals(300, longest(results, TOOLTIP));

        // Raising the limits to 300 and 600 must lengthen the longest texts. This proves the
        // earlier lengths came from cutting, not from short texts.
        form[7] = "300";
        form[11] = "600";
        post("PreferencesController", form);
        results = get("ResultsController?action=displayResult");
        assertTrue(longest(results, BODY) > 150 && longest(results, TOOLTIP) > 300);
    }

    /**
     * BODY captures the line after a br tag that ends just before a closing li. TOOLTIP captures a
     * single-quoted script string that may contain backslash escapes.
     */
    private static final String BODY = "<br/>([^\n]*)\n  </li>";
    private static final String TOOLTIP = "this.title = '((?:[^'\\\\]|\\\\.)*)'";

    /** The length of the longest text that the pattern finds, its escapes undone */
    private static int longest(String page, String pattern)
    {
        // Every backslash escape is reduced to its character before measuring, so \' counts as
        // one. A page with no match makes getAsInt throw.
        return all(page, pattern).stream().mapToInt(t -> t.replaceAll("\\\\(.)", "$1").length()).max().getAsInt();
    }

    @Test
    void scheduleAQueryWeeklyForTwoRecipientsAndReloadIt() throws Exception
    {
        String id = search("alice", "wonderland", "clustering");
        // These are name/value pairs reused for every scheduling post. Day 2 is shown as Monday
        // when the query is reloaded.
        String[] schedule = { "queryId", id, "frequency", "2", "dayOfWeek", "2", "notification", "true", "notificationEvent", "1" };
        // A well-formed address is added to the recipients, an address without @ is rejected, and
        // the same address added twice is refused as a duplicate.
        assertTrue(schedule("addRecipientEmail", schedule, "ann@example.com").contains("<td class=\"recipient\">ann@example.com<"));
        assertTrue(schedule("addRecipientEmail", schedule, "ann.example.com").contains("id=\"InvalidEmailToNotify\""));
        assertTrue(schedule("addRecipientEmail", schedule, "ann@example.com").contains("id=\"DuplicateEmail\""));
        schedule("addRecipientEmail", schedule, "bill@example.com");
        // setScheduling is sent with an empty new recipient, to save the schedule with the two
        // recipients already listed.
        schedule("setScheduling", schedule, "");
        get("LoginController?action=logout");

        // The fresh browser and login prove the schedule was kept beyond the session, once the
        // query is reloaded by its id.
        newBrowser();
        logIn("alice", "wonderland", true);
        get("QueryListController?action=loadQuery&loadId=" + id);
        String page = get("globalFrameset.jsp?action=displayScheduling");
        assertTrue(page.contains("name=\"frequency\" value=\"2\" checked>"), page);
        assertTrue(page.contains("<option value=\"2\" selected>Monday</option>"));
        assertTrue(page.contains("<td class=\"recipient\">ann@example.com<") && page.contains("<td class=\"recipient\">bill@example.com<"));
    }

    private String schedule(String action, String[] schedule, String recipient) throws Exception
    {
        // The copy adds four null slots, which are then filled with the action pair and the
        // recipient pair.
        String[] form = Arrays.copyOf(schedule, schedule.length + 4);
        form[schedule.length] = "action";
        form[schedule.length + 1] = action;
        form[schedule.length + 2] = "newRecipientEmail";
        form[schedule.length + 3] = recipient;
        return post("SchedulingController", form);
    }

    /** Logs in, searches the News and returns the id of the query once every source has answered */
    private String search(String name, String password, String expression) throws Exception
    {
        logIn(name, password, true);
        results("0", "News", expression);
        return queryId();
    }
}
