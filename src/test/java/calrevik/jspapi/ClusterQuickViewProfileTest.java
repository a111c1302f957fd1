/*
 * Drives the result-clustering, quick-view and relevance-profile pages over HTTP, the way a
 * browser in one session would. Each test starts with a News search and then reads the pages the
 * controllers return, using regular expressions to pull out the ids that the next request needs.
 * The cluster test polls the cluster frame until it stops showing its waiting marker, because the
 * clusters are built after the results arrive.
 */
package calrevik.jspapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Clustering, quick view and relevance profile of the results, through HTTP as a browser
 * uses them (the application in Jetty, the search-server stand-in in its own JVM).
 */
class ClusterQuickViewProfileTest extends WebApplicationHarness
{
    /**
     * Selecting a cluster narrows the result list to that cluster's hits. allResults widens it
     * again, and an unknown cluster number gives the internal error view.
     */
    @Test
    void clustersOfTheHitsAndTheHitsOfOneCluster() throws Exception
    {
        search("search");
        String tree = get("ResultsController?action=displayClusterFrm");
        // This polls for at most 50 rounds of 100 ms, about five seconds, while the frame still
        // shows the waiting element.
        for (int i = 0; i < 50 && tree.contains("id=\"waitingCluster\""); i++)
        {
            Thread.sleep(100);
            tree = get("ResultsController?action=displayClusterFrm");
        }
        // Group 1 is the cluster's current= number, used to select it, and group 2 is the hit
        // count shown in brackets.
        Matcher cluster = Pattern.compile("current=(\\d+)\" target=\"_parent\">Document Clustering \\((\\d+)\\)<").matcher(tree);
        assertTrue(cluster.find(), tree);
        assertEquals("2", cluster.group(2));

        get("ResultsController?action=selectCluster&current=" + cluster.group(1));
        tree = get("ResultsController?action=displayClusterFrm");
        // The selected cluster's label is shown in bold, with a link back to all results.
        assertTrue(tree.contains("<b>Document Clustering (2)</b>") && tree.contains("action=allResults"));
        String listed = get("ResultsController?action=displayResult");
        // This hit is not in the selected cluster, so it disappears while the cluster is selected,
        // and the total drops to 2.
        assertFalse(listed.contains("Federated search reaches the enterprise"));
        assertTrue(listed.contains("<span id=\"total\">2</span>"));
        get("ResultsController?action=allResults");
        assertFalse(get("ResultsController?action=displayClusterFrm").contains("<b>"));
        assertTrue(get("ResultsController?action=displayResult").contains("Federated search reaches the enterprise"));
        assertTrue(get("ResultsController?action=selectCluster&current=999").contains("id=\"InternalErrorView\""));

        // searching again drops the selected cluster
        get("ResultsController?action=selectCluster&current=" + cluster.group(1));
        // A new search with the current query id runs while the cluster is still selected, yet its
        // results include the hit the cluster had hidden.
        assertTrue(results(queryId(), "News", "federated").contains("Federated search reaches the enterprise"));
    }

    @Test
    void quickViewShowsTheSentencesOfTheQueryWord() throws Exception
    {
        search("clustering");
        // The sequence number in the first hit's quick-view link identifies that hit to
        // QuickViewController.
        Matcher hit = Pattern.compile("sequenceNumber=(\\d+)\"[^>]*>quick view<").matcher(get("ResultsController?action=displayResult"));
        assertTrue(hit.find());
        String view = get("QuickViewController?action=doQuickView&sequenceNumber=" + hit.group(1));
        assertTrue(view.contains("<li>Document <b>clustering</b> helps users who type short queries"), view);
        assertFalse(view.contains("<li class=\"selected\">"));

        // Highlighting a keyword marks the sentences that hold it with the selected class, which
        // was absent just before.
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
        // Cutting the page at this title makes the next quick-view link found belong to this hit
        // rather than to the first one.
        hits = hits.substring(hits.indexOf("Query expansion with a terminology database"));
        Matcher hit = Pattern.compile("sequenceNumber=(\\d+)\"[^>]*>quick view<").matcher(hits);
        assertTrue(hit.find());

        // the + of the hit, back to the results ranked by the profile
        hits = get(link(hits, "href=\"(ProfileController\\?action=addEntry&amp;elt=" + hit.group(1) + "&amp;pos=true&amp;type=Text&amp;queryId=" + id + ")\""));
        // After a positive entry, the liked hit ranks above the other two titles, in this exact
        // order.
        assertTrue(hits.indexOf("Query expansion with a terminology database") < hits.indexOf("Translation tools for multilingual search"));
        assertTrue(hits.indexOf("Translation tools for multilingual search") < hits.indexOf("Search engine makers bet on clustering"));
        String profile = get("ProfileController?action=displayProfile");
        // The profile lists the liked hit's terms under its type, prefixed with +.
        assertTrue(profile.contains("+ Text: query, expansion"), profile);

        get("ProfileController?action=removeEntry&elt=" + hit.group(1) + "&pos=true&queryId=" + id);
        assertTrue(get("ProfileController?action=displayProfile").contains("id=\"emptyProfile\""));
    }

    /**
     * get("") opens the session before the search is sent.
     */
    private void search(String expression) throws Exception
    {
        get("");
        results("0", "News", expression);
    }
}
