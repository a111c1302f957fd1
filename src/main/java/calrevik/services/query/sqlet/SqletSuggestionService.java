package calrevik.services.query.sqlet;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import calrevik.services.query.QueryServiceAbstract;
import calrevik.services.query.WrapperBridge;

/**
 * Builds suggestions based on Sqlet.
 */
public class SqletSuggestionService extends QueryServiceAbstract {

    /**
     * Set by initialization(), which must run before getPropsWord(); it closes the query element
     * and adds the submit parameter.
     */
    private String queryTail;
    private String language;

    @Override
    public void initialization(int serviceId, String serviceName, boolean interaction)
            throws java.lang.Exception
    {
        super.initialization(serviceId, serviceName, interaction);

        // Default for every call until an info array supplies another language.
        language = "english";

        // Build query tail
        StringBuffer qt = new StringBuffer(64);
        qt.append("%3C%2Fquery%3E");
        qt.append("&submit=Search+%21;");
        queryTail = qt.toString();
    }


/**
 * Build list of word proposal from pattern given.
 * @param wb wrapper bridge to access run time configuration and infos.
 * @param pattern pattern to search
 * @param info wrapper-dependent information, the first element being the language
 * @return the proposal list of words (List of String)
 */
    @Override
    public List getPropsWord(WrapperBridge wb, String pattern, Object[] info) {

        List wordList = new ArrayList(5);

        if (info != null) {
            // The language is kept on the instance, so it also applies to later calls that pass no
            // info. An empty array throws here.
            setLanguage((String) info[0]);
        }

        // Build query for Sqlet server

        StringBuffer q = new StringBuffer(128);
        // the address of the Sqlet server: the system property calrevik.QUERYSERVICE.sqlet.url, else the default host
        q.append(System.getProperty("calrevik.QUERYSERVICE.sqlet.url", "http://sqlet-host.example:1972/bin/sqletSearch")).append("?xml=");
        // The XML query goes percent-encoded into the xml parameter. The fixed parts are already
        // encoded; only language and pattern pass through encodeValue.
        q.append("%3Cquery%3E%0D%0A"); // <query>
        q.append("%3Clanguage%3E").append(encodeValue(language)).append("%3C%2Flanguage%3E%0D%0A"); // <language>%language</language>
        q.append("%3Cnumber%3E3%3C%2Fnumber%3E%0D%0A"); // <number>3</number>
        q.append("%3Cprofile%3Esqlet%3C%2Fprofile%3E+%0D%0A"); // <profile>sqlet</profile>
        q.append("%3Ccategory_id%3Eany%3C%2Fcategory_id%3E+%0D%0A"); // <category_id>any</category_id>
        q.append("%3Cformat%3Eformatted%3C%2Fformat%3E+%0D%0A"); // <format>formatted</format>
        q.append("%3Cword_name%3E").append(encodeValue(pattern)).append("%3C%2Fword_name%3E+%0D%0A"); // <word_name>%pattern</word_name>
        q.append(queryTail);

        String line;
        String previousLine = "";
        URL url;
        DataInputStream input = null;
        int index;
        int index2;

        // Any failure ends the read and returns the words collected so far. The list is never
        // null.
        try {
            url = new URL(q.toString());
            input = new DataInputStream(url.openStream());

            // A line counts only if the previous line also held <word> and was no result or title
            // line. So the first word of a run is skipped: lines with a, b and c yield b and c.
            while ((line = input.readLine()) != null) {
                index = line.indexOf("<word>");
                if (index != -1
                    && previousLine.indexOf("<result>") == -1
                    && previousLine.indexOf("<title>") == -1
                    && previousLine.indexOf("<word>") != -1)
                {
                    index2 = line.indexOf("</word>");
                    // 6 is the length of "<word>". If "</word>" is not on the same line, the
                    // resulting exception ends reading.
                    wordList.add(line.substring(index+6, index2).trim());
                }
                previousLine = line;
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (input != null)
                    input.close();
            }
            catch (Exception ex) {
            }
        }

        return wordList;
    }


/**
 * Returns the complete query string given, no auto-formatting is applied.
 * @param qry a String containing the complete query itself.
 * @return the query as given.
 */
    @Override
    public String autoFormat(String qry)
    {
        return qry;
    }


/**
 * Sets the language for suggestions
 */
    private void setLanguage(String lang) {
        language = lang;
    }

/**
 * Escapes a value as XML text and encodes it for use in the query URL.
 */
    private static String encodeValue(String value) {
        // A null value becomes "null". The & is replaced first so the entities made for < and >
        // are not escaped again: "a<b" gives "a&lt;b", then "a%26lt%3Bb".
        String text = String.valueOf(value)
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        try {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

}
