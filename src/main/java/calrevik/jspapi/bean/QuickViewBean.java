/*
 * Builds a "quick view" summary of one search result's document for a JSP page. doQuickView
 * selects the result by sequence number from the session's query, fetches its document either as
 * an embedded object through the servlet context or over its URL, converts the HTML to text, and
 * summarizes that text with the query keywords. The summary's keywords, its sentences and a map
 * from each keyword to the indexes of the sentences that contain it are kept in fields, which the
 * page then reads through the getters and the keyword/sentence tests. setSequenceNumber and
 * setQueryKeywords must be called before doQuickView, because loadResult and summarize read those
 * values. clean, which initialize also runs, resets every field except resultIcon_.
 */
package calrevik.jspapi.bean;

import com.askonce.summary.Summary;
import com.askonce.summary.SummaryFactory;
import com.askonce.summary.html.Html2Text;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.data.Attribute;
import calrevik.data.DataConstants;
import calrevik.data.DataException;
import calrevik.data.Query;
import calrevik.data.Result;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;

public class QuickViewBean implements BeanLifeCycle {
    /**
     * Keywords copied from the summary by setKeywords; null rather than an empty list when the
     * summary has none, so getKeywords returns null.
     */
    private ArrayList keywords_ = null;

    /**
     * Sentences copied from the summary by setSentences; null when there are none, like keywords_.
     */
    private ArrayList sentences_ = null;

    /**
     * Maps each summary keyword, as an exact string key, to an ArrayList of Integer sentence
     * indexes; filled by summarize.
     */
    private HashMap keywordsToSentences_ = null;

    /**
     * Keyword chosen on the page. isSelectedKeyword compares it ignoring case, but
     * containsSelectedKeyword uses it as an exact map key.
     */
    private String selectedkeyword_ = null;

    private String queryKeywords_ = null;

    private String resultIcon_ = null;

    /**
     * Sequence number of the result to show; loadResult asks the query to translate it into a
     * position.
     */
    private int sequenceNumber_ = 0;

    /**
     * Address to fetch. For an object-reference attribute it holds the packaged embedded reference
     * rather than a plain URL.
     */
    private String url_ = null;

    private Result result_ = null;

    /**
     * Set by loadResult when the url attribute is an object reference. It makes doQuickView skip
     * validateUrl and read the bytes through EmbeddedObjectAccessQV.
     */
    private boolean embeddedObject_ = false;

    /**
     * validateUrl compares these, ignoring case, with the text after the last dot of the URL's
     * file part; a match rejects the document before any content is read.
     */
    private static final String[] unsupportedExtensions = { "bmp", "db",
            "dbf", "dib", "dif", "doc", "gif", "jpeg", "jpg", "pcx", "pdf",
            "psp", "ppt", "ptl", "mdb", "mdl", "mif", "rtf", "tif", "wk1",
            "wks", "xl", "xls", "xlt" };


    /**
     * Builds a new iterator on each call, so areKeywordsAvailable can call it twice without
     * consuming anything; returns null when there are no keywords.
     */
    public Iterator getKeywords() {
        if (null == keywords_)
            return null;
        return keywords_.iterator();
    }


    public Iterator getSentences() {
        if (null == sentences_)
            return null;
        return sentences_.iterator();
    }


    public void setSelectedkeyword(String selectedkeyword) {
        selectedkeyword_ = selectedkeyword;
    }


    /**
     * Returns false whenever no keyword is selected, whatever the argument.
     */
    public boolean isSelectedKeyword(String keyword) {
        if (null != selectedkeyword_)
            return selectedkeyword_.equalsIgnoreCase(keyword);
        return false;
    }


    public void setSequenceNumber(int sequenceNumber) {
        sequenceNumber_ = sequenceNumber;
    }


    public void setQueryKeywords(String queryKeywords) {
        queryKeywords_ = queryKeywords;
    }


    public String getQueryKeywords() {
        return queryKeywords_;
    }


    public String getResultIcon() {
        return resultIcon_;
    }


    public boolean isEmbededObject() {
        return embeddedObject_;
    }


    /**
     * The lookup uses the exact key, so "java" does not find "Java". It returns true only when the
     * keyword maps to a non-empty index list.
     */
    public boolean hasSentences(String keyword) {
        log(1, "hasSentences keyword " + keyword);
        if (keywordsToSentences_ != null && !keywordsToSentences_.isEmpty()
                && keywordsToSentences_.containsKey(keyword)) {
            ArrayList sentences = (ArrayList) keywordsToSentences_.get(keyword);
            if (null != sentences && !sentences.isEmpty()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Example: selected "Java" maps to [0, 3]; indexSent 3 gives true and 2 gives false. indexSent
     * is boxed because the list holds Integer objects and contains compares them with equals.
     */
    public boolean containsSelectedKeyword(int indexSent) {
        log(1, "sentMustBeHighlight indexSent " + indexSent);
        if (keywordsToSentences_ != null && !keywordsToSentences_.isEmpty()
                && null != selectedkeyword_ && 0 != selectedkeyword_.length()) {
            log(2, "sentMustBeHighlight selectedkeyword_ " + selectedkeyword_);
            if (keywordsToSentences_.containsKey(selectedkeyword_)) {
                log(2, "keywordsToSentences_.containsKey :" + indexSent
                        + "selectedkeyword_ " + selectedkeyword_);
                ArrayList sentences = (ArrayList) keywordsToSentences_
                        .get(selectedkeyword_);
                if (null != sentences && !sentences.isEmpty()) {
                    return sentences.contains(new Integer(indexSent));
                }
            }
        }
        return false;
    }


    /**
     * Each getKeywords call returns a fresh iterator, so hasNext is tested on a new iterator
     * rather than on the null-checked one.
     */
    public boolean areKeywordsAvailable() {
        if (null != getKeywords() && getKeywords().hasNext())
            return true;
        return false;
    }


    public boolean areSentencesAvailable() {
        if (null != getSentences() && getSentences().hasNext())
            return true;
        return false;
    }


    public String getURL() {
        return url_;
    }


    public Result getResult() {
        return result_;
    }


    /**
     * Resets the bean so that a reused instance shows nothing from a previous result.
     */
    public void initialize(PageContext context) throws JSPApiException {
        clean();
    }


    /**
     * resultIcon_ is left as it is. loadResult overwrites it only when a result is found.
     */
    public void clean() {
        keywords_ = null;
        sentences_ = null;
        keywordsToSentences_ = null;
        selectedkeyword_ = null;
        queryKeywords_ = null;
        sequenceNumber_ = 0;
        url_ = null;
        result_ = null;
        embeddedObject_ = false;
    }


    /**
     * The steps must run in this order: loadResult sets url_ and embeddedObject_, and every later
     * step depends on them.
     */
    public void doQuickView(PageContext context) throws JSPApiException {
        log(1, "doQuickView()");

        loadResult(context);

        // URL
        String urlS = getURL();
        URL url = null;
        if (null == urlS || 0 == urlS.length()) {
            log(2, "url to be analysed is empty");
            throw new JSPApiDataException("QuickViewNotAvailable",
                    "Sorry, the URL to process is empty.");
        }

        // Validate input URL
        if (!embeddedObject_) {
            // validateUrl opens its own connection to check the content type. The body is fetched
            // below over a second connection.
            validateUrl(urlS);
        }

        String charset = null;

        InputStream istr = null;
        try {
            // If processing embedded resource, deliver it
            if (embeddedObject_) {
                // The embedded bytes come through the servlet context with the current request and
                // response, and the charset comes from the content type reported by that access
                // object.
                EmbeddedObjectAccessQV embeddedObjectAccess =
                    new EmbeddedObjectAccessQV();
                byte[] object =
                    embeddedObjectAccess.getEmbededDoc(
                        context.getServletContext(), urlS,
                        (HttpServletRequest) context.getRequest(),
                        (HttpServletResponse) context.getResponse());
                log(2, "Embeded getContentType "
                        + embeddedObjectAccess.getContentType());
                charset = guessCharset(embeddedObjectAccess.getContentType());
                if (null == object) {
                    throw new JSPApiDataException(
                        "QuickViewNotAvailable",
                        "Sorry, the embedded object retrieves a null buffer.");
                }
                istr = new ByteArrayInputStream(object);
            } else {
                url = new URL(urlS);
                URLConnection uc = url.openConnection();
                HttpServletRequest httpServletRequest =
                    (HttpServletRequest) context.getRequest();
                // Forwards the browser's User-Agent header to the remote server, but not for file:
                // URLs.
                if (null != httpServletRequest.getHeader("User-Agent")
                        && !"file".equalsIgnoreCase(url.getProtocol())) {
                    uc.setRequestProperty("User-Agent", httpServletRequest
                            .getHeader("User-Agent"));
                }
                istr = uc.getInputStream();
                // The content type is read after getInputStream has opened the connection.
                charset = guessCharset(uc.getContentType());
            }
        } catch (Exception ex) {
            log(0, "Exception openStream: " + ex.getMessage());
            throw new JSPApiDataException("QuickViewNotAvailable",
                    "Sorry, fails to create the input stream to import the document.",
                    ex);
        }

        // Convert HTML
        String txtToSummarize = null;
        try {
            Html2Text html2text = new Html2Text();
            if (null == charset) {
                // The single-argument conversion is used when neither Content-Type gave a charset.
                txtToSummarize = html2text.convertHtml(istr);
            } else {
                txtToSummarize = html2text.convertHtml(istr, charset);
            }
        } catch (Exception ex) {
            log(0, "Exception convertHtml: " + ex.getMessage());
            throw new JSPApiDataException("QuickViewNotAvailable",
                    "Sorry, fails to parse the HTML document.", ex);
        } finally {
            // The stream is closed whether or not conversion succeeded. A close failure is ignored
            // because the text is already in hand or an exception is already on its way out.
            try {
                istr.close();
            } catch (IOException ex) {
            }
        }

        log(2, "txtToSummarize: " + txtToSummarize);

        // Summarize
        if (null != txtToSummarize && 0 != txtToSummarize.length()) {
            summarize(txtToSummarize);
        } else {
            log(2, "text to be analysed is empty");
            throw new JSPApiDataException("QuickViewNotAvailable",
                    "Sorry, the text to summarize is empty");
        }

    }


    /**
     * Takes everything after the first "charset=" (matched case-sensitively) to the end of the
     * trimmed header. Example: "text/html; charset=ISO-8859-1" gives "ISO-8859-1", which is then
     * mapped to "windows-1252"; "text/html; charset=UTF-8" gives "UTF-8". Returns null when the
     * header is null or has no such parameter.
     */
    protected String guessCharset(String contentType) {
        log(1, "guessCharset: " + contentType);

        String charset = null;
        if (null != contentType) {
            contentType = contentType.trim();
            String charsetParam = "charset=";
            if (-1 != contentType.indexOf(charsetParam)) {
                charset = contentType.substring(contentType
                        .indexOf(charsetParam)
                        + charsetParam.length(), contentType.length());
                log(2, "guess from Content type :" + charset);
            } else {
                log(2, "guess from Content type : Nothing");
            }
        }

        if (null != charset) {
            // Cast "ISO-8859-1" to windows-1252, which is a super set of
            // ISO-8859-1
            charset = charset.trim();
            if (charset.equalsIgnoreCase("ISO-8859-1")) {
                charset = "windows-1252";
            }
        }

        return charset;
    }


    protected void setURL(String URL) {
        url_ = URL;
    }


    /**
     * Consumes the iterator. An empty iterator leaves keywords_ null, not an empty list.
     */
    private void setKeywords(Iterator iterator) {
        if (!iterator.hasNext()) {
            keywords_ = null;
        } else {
            keywords_ = new ArrayList();
            while (iterator.hasNext()) {
                keywords_.add(new String((String) iterator.next()));
            }
        }

    }


    /**
     * Consumes the iterator. An empty iterator leaves sentences_ null.
     */
    private void setSentences(Iterator iterator) {
        if (!iterator.hasNext()) {
            sentences_ = null;
        } else {
            sentences_ = new ArrayList();
            while (iterator.hasNext()) {
                String sentence = new String((String) iterator.next());
                log(1, "sentence = " + sentence);
                sentences_.add(sentence);
            }
        }
    }


    /**
     * Finds the result through the sequence-number-to-position mapping of the session's query.
     * When no result is returned, url_ and embeddedObject_ keep their values, which are null and
     * false after initialize, so doQuickView then reports an empty URL.
     */
    private void loadResult(PageContext context) throws JSPApiException {
        Query query = JSPUtil.getQuerySetManager(context).getQuery();
        try {
            result_ = query.getResultAt(query
                    .getResultPosition(sequenceNumber_));
        } catch (DataException e) {
            throw new JSPApiDataException("ResultNotAvailable",
                    "Impossible to process Snapshot on result ["
                            + sequenceNumber_ + "]", e);
        }
        // A failure to load the backend's icon is tolerated. Only the URL is needed to continue.
        if (null != result_) {
            try {
                resultIcon_ = JSPUtil.getBasicClient(context).getResultIcon(
                        result_.getBackendName());
            } catch (Exception ex) {
                // Miss the icon is allowed
                resultIcon_ = null;
            }

            // Without a url attribute, url_ keeps its previous value.
            Attribute href = result_.getAttribute(DataConstants.URL_ATTRIBUTE_LABEL);
            if (href != null) {
                // This result has a "url" attribute
                setURL(href.getValue());
                log(2, "setDetailResult href.getValue() " + href.getValue());
                if (href.isObjectReference()) {
                    embeddedObject_ = true;
                    try {
                        log(2,
                            "setDetailResult href.packageEmbeddedRefInUrl() " +
                                href.packageEmbeddedRefInUrl());
                        // For an object reference the packaged reference replaces the plain value.
                        // If packaging fails, url_ becomes null and doQuickView stops with the
                        // empty-URL error.
                        setURL(href.packageEmbeddedRefInUrl());
                    } catch (DataException e) {
                        setURL(null);
                    }
                }
            }
        }
    }


    private void validateUrl(final String urlS) throws JSPApiDataException {
        URL url = null;
        try {
            url = new URL(urlS);
        } catch (MalformedURLException ex) {
            log(2, "MalformedURLException: " + ex.getMessage());
            throw new JSPApiDataException("QuickViewNotAvailable",
                    "Sorry, the document can not be analysed, the URL is not valid.");
        }

        String urlFile = url.getFile();

        // A file part with no dot, or one that ends in a dot, skips the extension check.
        if (null != urlFile && -1 != urlFile.lastIndexOf(".")
                && !urlFile.endsWith(".")) {
            String urlExtension = urlFile.substring(urlFile.lastIndexOf(".") + 1);
            for (int i = 0; i < unsupportedExtensions.length; i++) {
                if (0 == urlExtension
                        .compareToIgnoreCase(unsupportedExtensions[i])) {
                    throw new JSPApiDataException("QuickViewNotAvailable",
                            "Sorry, the \"quick view\" feature is only available on HTML documents.");
                }
            }
        }

        URLConnection uc = null;
        try {
            uc = url.openConnection();
        } catch (IOException ex) {
            log(2, "IOException openConnection: " + ex.getMessage());
            throw new JSPApiDataException("QuickViewNotAvailable",
                    "Sorry, the document can not be analysed, the URL is not valid.");
        }

        // A null content type is accepted. A type such as "text/plain" is rejected.
        String contentType = uc.getContentType();
        if (contentType != null) {
            if (contentType.indexOf("text/html") == -1) {
                log(2, "Unsupported ContentType: " + contentType);
                throw new JSPApiDataException("QuickViewNotAvailable",
                        "Sorry, the \"quick view\" feature is only available on HTML documents.");
            }
        }
    }


    /**
     * Splits queryKeywords_ on spaces and tabs. Example: "java  servlet\tbean" gives ["java",
     * "servlet", "bean"]. When there are no tokens, a null array goes to SummaryFactory. Any
     * exception while summarizing becomes one generic "QuickViewNotAvailable" error.
     */
    private void summarize(String txtToSummarize) throws JSPApiDataException {
        log(1, "doSummary()");

        // Get the key words of the query
        String[] queryKeywordsArray = null;
        StringTokenizer firstKeywordsSt = new StringTokenizer(
                getQueryKeywords(), " \t");
        if (0 < firstKeywordsSt.countTokens()) {
            queryKeywordsArray =
                new String[firstKeywordsSt.countTokens()];
            int i = 0;
            while (firstKeywordsSt.hasMoreTokens()) {
                queryKeywordsArray[i] = firstKeywordsSt.nextToken();
                i++;
            }
        }

        // Summarize
        try {
            Summary summary =
                SummaryFactory.create(txtToSummarize, queryKeywordsArray);
            setKeywords(summary.getKeywords());
            setSentences(summary.getSentences());

            // * Links keywords to sentences with lists
            Iterator displayedKeywords_it = summary.getKeywords();
            keywordsToSentences_ = new HashMap();
            while (displayedKeywords_it.hasNext()) {
                String keyword = (String) displayedKeywords_it.next();
                log(2, "* KEYWORD: " + keyword);
                ArrayList sentencesList = new ArrayList();
                // Each element is an Integer sentence index, the same kind of value that
                // summary.getSentence accepts and containsSelectedKeyword tests.
                Iterator sent_it = summary.getKeywordSentences(keyword);
                while (sent_it.hasNext()) {
                    Integer index = (Integer) sent_it.next();
                    sentencesList.add(index);
                    log(2, "* Key to Sents: " + summary.getSentence(index.intValue())
                            + " index: " + index.intValue());
                }
                keywordsToSentences_.put(keyword, sentencesList);
            }
        } catch (Exception ex) {
            log(0, "Exception: " + ex.getMessage());
            throw new JSPApiDataException("QuickViewNotAvailable",
                    "Sorry, the document can not be analysed.");
        }

    }


    /**
     * Callers pass 0 for caught exceptions, 1 on entry to a method and 2 for details.
     */
    private void log(int lev, String str) {
        // Logging is disabled.
    }
}
