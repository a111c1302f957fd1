/*
 * Drives the application over HTTP the way a browser does. Each test starts with the fresh
 * cookie-keeping client that the harness builds before every test, then either logs in or only
 * fetches the root page so that a session exists. It then posts form actions to the controllers
 * and checks the returned HTML for marker ids, table cells and links. Query ids are read from the
 * main page with queryId() because the server assigns them. Jetty and the search server are
 * started once for the whole class, so anything the server keeps is still there for later tests.
 */
package calrevik.jspapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The core jobs of the web application, through HTTP as a browser uses them: the
 * application is served by Jetty from src/main/webapp and talks to the search-server
 * stand-in, started in its own JVM.
 */
class WebApplicationTest extends WebApplicationHarness
{
    /**
     * The root page counts as the login page when it contains "shared account". logIn fetches that
     * page first and then posts validateLogin, and after logout the same page comes back.
     */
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
        // A wrong password returns the login page again: the password field is still there,
        // together with the WrongLogin marker.
        String page = logIn("alice", "rabbit", true);
        assertTrue(page.contains("name=\"loginPassword\""));
        assertTrue(page.contains("id=\"WrongLogin\""));
    }

    @Test
    void accountInUseNeedsAForcedLoginAndARememberedLoginComesBack() throws Exception
    {
        get("");
        // With rememberedPwd set, the server is expected to hand out an aOId cookie, which the
        // next line takes from the cookie store.
        post("LoginController", "action", "validateLogin", "loginName", "bob", "loginPassword", "builder",
            "forcedLogin", "true", "rememberedPwd", "true");
        HttpCookie remembered = cookies.getCookieStore().getCookies().stream()
            .filter(c -> c.getName().equals("aOId")).findFirst().get();
        get("LoginController?action=logout");

        // a new browser that kept only the remembered login
        newBrowser();
        // Adding the cookie under base to a fresh CookieManager gives a browser that holds only
        // the remembered login, and the root page alone must then show bob as logged in.
        cookies.getCookieStore().add(URI.create(base), remembered);
        assertTrue(get("").contains("logged in as <span id=\"user\">bob</span>"));

        // This browser has no cookies, while bob is still logged in through the previous browser's
        // session.
        newBrowser();
        // So a login with forcedLogin false is refused with LoginInUsed, and the forced login on
        // the next line goes through.
        assertTrue(logIn("bob", "builder", false).contains("id=\"LoginInUsed\""));
        assertTrue(logIn("bob", "builder", true).contains("logged in as <span id=\"user\">bob</span>"));
    }

    @Test
    void searchTwoBackendsAndSortTheHits() throws Exception
    {
        // Alice logs in, and a search of the News domain on query id "0" starts a new query.
        logIn("alice", "wonderland", true);
        String results = results("0", "News", "search");
        // The (?s) flag lets . also match line breaks, so the pattern finds the row anywhere in
        // the page. Each News source must be done with 3 hits, which is why 6 titles are expected
        // further down.
        assertTrue(results.matches("(?s).*id=\"source-newswire\"><td>newswire</td><td>done</td><td>3<.*"));
        assertTrue(results.matches("(?s).*id=\"source-techjournal\"><td>techjournal</td><td>done</td><td>3<.*"));

        // the score order differs from both
        List<String> titles = all(get("ResultsController?action=sortResults&queryId=" + queryId() + "&sort=title"), "class=\"title\"[^>]*>([^<]*)<");
        // The page order is compared with a copy sorted case-insensitively, so sorting by title
        // must already give exactly that order.
        List<String> sorted = new ArrayList<String>(titles);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(6, titles.size());
        assertEquals(sorted, titles);
        // Dates are compared as strings in reverse natural order, which checks that the page lists
        // them newest first in that string order.
        List<String> dates = all(get("ResultsController?action=sortResults&queryId=" + queryId() + "&sort=date"), "class=\"date\">([^<]*)<");
        sorted = new ArrayList<String>(dates);
        sorted.sort(Collections.reverseOrder());
        assertEquals(sorted, dates);
    }

    @Test
    void stopAndRefineASearch() throws Exception
    {
        get("");
        // This test never logs in: the get("") above only opens a session, and the search is
        // posted without a user.
        post("SearchController", "action", "search", "queryId", "0", "expression", "search", "stringDomains", "News");
        String id = queryId();
        // Once stopped, the returned page no longer offers the stopQuery action.
        assertFalse(get("SearchController?action=stopQuery&queryId=" + id).contains("action=stopQuery"));
        // After the stop, the test expects techjournal to be reported as failed with 0 hits.
        assertTrue(results().contains("<td>techjournal</td><td>failed</td><td>0</td>"));

        // the refined expression is searched again
        String page = post("SearchController", "action", "refineQuery", "queryId", id, "constraint", "clustering");
        // The refined expression is read from the expression field of the returned page. That page
        // would submit the search form on load, so the test sends the same search itself with
        // results().
        Matcher refined = Pattern.compile("name=\"expression\" size=\"50\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(refined.find() && page.contains("onload=\"document.forms.searchForm.submit()\""));
        String results = results(id, "News", refined.group(1));
        assertTrue(results.contains("Document clustering of search results"));
        assertFalse(results.contains("Federated search reaches the enterprise"));

        // an empty term is refused and the expression stays as it was
        page = post("SearchController", "action", "refineQuery", "queryId", id, "constraint", "");
        // The refused empty term leaves the field holding the earlier refined expression, which is
        // read back from refined.group(1).
        assertTrue(page.contains("id=\"ExistingConstraintTerm\"") && page.contains("value=\"" + refined.group(1) + "\""));
    }

    @Test
    void advancedSearchWithAConstraint() throws Exception
    {
        logIn("alice", "wonderland", true);
        // The advanced form is recognised by its attribute selector. It is opened for query id 0
        // with an empty expression.
        assertTrue(get("SearchController?action=displayAdvancedSearch&queryId=0&stringDomains=News&expression=")
            .contains("name=\"selectedQueryableAttribute\""));
        String id = queryId();
        // The added author-contains-Keller constraint must be echoed back on the page.
        assertTrue(post("SearchController", "action", "addQueryableConstraint", "queryId", id, "stringDomains", "News",
            "selectedQueryableAttribute", "author", "selectedQueryableOperator", "CONTAINS", "queryableExpr", "Keller")
            .contains("Keller"));
        // An advanced search posted without filteringLevel is answered with the
        // InvalidFilteringLevel marker.
        assertTrue(post("SearchController", "action", "advancedSearch", "queryId", id, "stringDomains", "News")
            .contains("id=\"InvalidFilteringLevel\""));

        // With filteringLevel 0 the search is started by this post, so the no-argument results()
        // only polls for its outcome.
        post("SearchController", "action", "advancedSearch", "queryId", id, "stringDomains", "News", "filteringLevel", "0");
        String results = results();
        assertTrue(results.contains("Federated search reaches the enterprise"));
        assertTrue(results.contains("Central bank keeps rates unchanged"));
        assertFalse(results.contains("Document clustering"));

        // a last constraint with an unmatched quotation mark is reported, not dropped
        assertTrue(post("SearchController", "action", "search", "queryId", queryId(), "stringDomains", "News",
            "expression", "title:federated/\"search engine").contains("id=\"InvalidConstraintSyntax\""));
    }

    @Test
    void nameQueriesAndMoveBetweenTabs() throws Exception
    {
        logIn("alice", "wonderland", true);
        post("SearchController", "action", "search", "queryId", "0", "expression", "federated", "stringDomains", "News");
        String first = queryId();
        // A name made of a single space counts as empty and is refused.
        assertTrue(post("SearchController", "action", "setQueryName", "queryId", first, "queryName", " ")
            .contains("id=\"EmptyQueryName\""));
        assertTrue(post("SearchController", "action", "setQueryName", "queryId", first, "queryName", "Federated")
            .contains("id=\"named\""));

        get("QueryListController?action=newQuery");
        // newQuery makes a different query current, while the named one stays in the list.
        String second = queryId();
        assertFalse(second.equals(first));
        assertTrue(get("queryList.jsp").contains("loadId=" + first + "\" target=\"_top\">Federated</a>"));

        // the queries are kept for the next login, where the saved one is loaded again
        get("LoginController?action=logout");
        logIn("alice", "wonderland", true);
        // After logging in again, the id of the saved query is read back from the list instead of
        // reusing the earlier value.
        Matcher saved = Pattern.compile("loadId=(\\d+)\" target=\"_top\">Federated<").matcher(get("queryList.jsp"));
        assertTrue(saved.find());
        first = saved.group(1);
        // Loading the saved query makes it current: its expression is back in the search form, the
        // main page's query id equals the loaded id, and its results are shown.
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
        // The domains page offers each back end as a "domain/backend" checkbox value.
        assertTrue(get("globalFrameset.jsp?action=displayDomains").contains("value=\"Reference/glossary\""));
        // The three domains values name News twice, and this choice is refused with
        // TooManySelectedDomain.
        assertTrue(post("DomainsController", "action", "setDomains", "queryId", "0", "domains", "News",
            "domains", "Reference", "domains", "News", "backends", "News/newswire").contains("id=\"TooManySelectedDomain\""));
        // a refused choice is not kept for the next queries either
        assertTrue(post("DomainsController", "action", "setDomains", "queryId", "0", "domains", "News", "domains", "Reference",
            "domains", "News", "backends", "Reference/glossary", "saveDomains", "true").contains("id=\"TooManySelectedDomain\""));
        // A new browser and a new login show what was kept for alice. The checkbox check at the
        // end expects News, so the refused choice with saveDomains was not stored.
        newBrowser();
        logIn("alice", "wonderland", true);

        // Without saveDomains, the Reference-only choice applies to the next query but is not
        // kept.
        post("DomainsController", "action", "setDomains", "queryId", "0", "domains", "Reference", "backends",
            "Reference/glossary");
        String results = results(queryId(), "Reference", "search");
        assertTrue(results.contains("id=\"source-glossary\""));
        assertFalse(results.contains("id=\"source-newswire\""));
        // the kept choice still holds News
        assertTrue(get("globalFrameset.jsp?action=displayDomains").contains("value=\"News\" checked=\"checked\""));
    }

    @Test
    void searchingAgainOnFewerDomainsDropsTheResultsOfTheOthers() throws Exception
    {
        logIn("bob", "builder", true);
        // The first search covers both domains, so glossary hits appear. The following search on
        // News alone, for the new current query, must list no glossary results and have no source
        // left searching.
        assertTrue(results("0", "News,Reference", "search engine").contains("class=\"source\">glossary<"));
        String results = results(queryId(), "News", "search engine");
        assertFalse(results.contains("(searching...)") || results.contains("class=\"source\">glossary<"));
        assertTrue(results.contains("Search engine makers bet on clustering"));
        // A third search on News must also finish within the polling limit of results().
        assertFalse(results(queryId(), "News", "federated").contains("(searching...)"));
    }

    @Test
    void theLoginOfABackEnd() throws Exception
    {
        logIn("alice", "wonderland", true);
        // The domains page offers a login form for glossary, with fields named
        // "glossary/loginName" and "glossary/loginPassword".
        assertTrue(get("globalFrameset.jsp?action=displayDomains").contains("name=\"glossary/loginPassword\""));
        // The form values come in name/value pairs: index 3 holds the queryId value and the last
        // index holds the glossary password.
        String[] domains = { "action", "setDomains", "queryId", "0", "domains", "Reference", "backends", "Reference/glossary",
            "maaConfiguration", "true", "maaBackends", "glossary", "glossary/loginName", "librarian", "glossary/loginPassword", "dust" };
        post("DomainsController", domains);
        // With the password "dust", the glossary back end fails and returns 0 hits.
        assertTrue(results(queryId(), "Reference", "federated").contains("<td>glossary</td><td>failed</td><td>0</td>"));

        // The same settings are posted again for the current query, this time with the password
        // "shelves", and glossary must then be done with 1 hit.
        domains[3] = queryId();
        domains[domains.length - 1] = "shelves";
        post("DomainsController", domains);
        assertTrue(results(domains[3], "Reference", "federated").contains("<td>glossary</td><td>done</td><td>1</td>"));
    }

    /**
     * get and post both go through send, so every request made by these tests carries this header.
     */
    @Override
    String send(HttpRequest.Builder request) throws Exception
    {
        // a language the application does not offer, and any other
        return super.send(request.header("Accept-Language", "de,*"));
    }
}
