/*
 * Translates the word at a given position in a sentence through a linguistic Service and answers
 * by storing a WebAssistantResultBean in the session under "WAResultBean" and redirecting to
 * WAResult.jsp. The Service is opened lazily from the session's "basicClient" and kept in a field
 * for later requests; openService also sets translationCount. doGet copies request parameters into
 * Properties under calrevik.CLIR.* keys, guesses a missing source language, and calls translate,
 * which tries phrase then word and then English as the source language. The reply is split into
 * translations, term and an optional start-end range, which becomes the bean and its
 * idiom-colouring script.
 */
package calrevik.jspapi.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import calrevik.client.BasicClient;
import calrevik.client.ClientException;
import calrevik.data.DataException;
import calrevik.jspapi.bean.WebAssistantResultBean;
import calrevik.services.Service;
import calrevik.services.ServiceException;
import calrevik.services.ServiceFactory;

public class WebAssistantServices extends HttpServlet
{
    /**
     * A relative name, so sendRedirect resolves it against the current request's path.
     */
    private static String RESULT_PAGE= "WAResult.jsp";

    /**
     * Request parameter names; readParams maps each one to a calrevik.CLIR.* property key.
     */
    public static final String SERVICE_PROP = "service";
    public static final String SENTENCE_PROP = "sentence";
    public static final String POSITION_PROP = "position";
    public static final String SOURCE_LANG_PROP = "sourceLanguage";
    public static final String TARGET_LANG_PROP = "targetLanguage";

    // opened once from the application's client properties; the count is set before the service
    private volatile Service service;
    /**
     * Maximum number of comma-separated translations kept; 0 keeps the whole list.
     */
    private int translationCount = 0;

    public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException
    {
	// POST is handled exactly like GET.
	doGet(req, res);
    }


    public void doGet(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException
    {
	HttpSession session = req.getSession();

	try
	    {
		// Without a client in the session nothing can be opened, so the user gets an
		// expired-session result.
		if (session.getAttribute("basicClient") == null)
		    {
			redirectWithError(session, res, "ExpiredSession");
			return;
		    }

		// The service is opened only by the first request that finds it null; later requests reuse
		// it and the translationCount read then, whichever session's client supplied them.
		if (service == null)
		    {
			try
			    {
				service = openService(session);
			    }
			catch (ServiceException e)
			    {
				getServletContext().log("Failed to find linguistic Server.", e);
				redirectWithError(session, res, "WAService.LinguisticServerError");
				return;
			    }

			if (service == null)
			    {
				redirectWithError(session, res, "ExpiredSession");
				return;
			    }
		    }

            Properties params;
		try
		    {
                params = readParams(req);
		    }
		catch (Exception e)
		    {
			redirectWithError(session, res, "WAService.URLDecodingError");
			return;
		    }

		String sourceLanguage = params.getProperty("calrevik.CLIR.sourceLanguage");
		// A missing, empty or "unknown" source language (any case) is first guessed by the
		// LanguageGuesser service with the same parameters.
		if ((sourceLanguage == null) || (sourceLanguage.length() == 0) ||
                    sourceLanguage.toLowerCase().equals("unknown"))
		    {
			// This service key is replaced with AdvancedTranslation inside translate.
			params.setProperty("calrevik.CLIR.service", "lingua/LanguageGuesser");

			try
			    {
				sourceLanguage = (String)service.execute(params);
			    }
			catch (Exception e)
			    {
				getServletContext().log("Failed to execute language Guesser.", e);
				redirectWithError(session, res, "WAService.LinguisticServerError");
				return;
			    }

			if (sourceLanguage == null)
			    {
				redirectWithError(session, res, "WAService.LinguisticServerError");
				return;
			    }
			else
			    {
				// This check is case-sensitive: only the exact text "Unknown", or an empty result,
				// counts as a failed guess.
				if (sourceLanguage.length() == 0 || sourceLanguage.equals("Unknown"))
				    {
					redirectWithError(session, res, "WAService.GuessLanguageError");
					return;
				    }

                params.setProperty("calrevik.CLIR.sourceLanguage", sourceLanguage);
			    }
		    }

        String expression;
        try
        {
            expression = translate(params);
        }
        catch (ServiceException e)
        {
            // A nested IllegalArgumentException is reported as an unknown dictionary for this
            // language pair, not as a server error.
            if (e.getNestedException() instanceof IllegalArgumentException)
            {
                redirectWithResult(session, res, new WebAssistantResultBean(
                    "WAService.UnknownDictionnary", null,
                    sourceLanguage,
                    null,
                    params.getProperty("calrevik.CLIR.targetLanguage"),
                    null));
                return;
            }
            getServletContext().log("Failed to execute translation.", e);
            redirectWithError(session, res, "WAService.LinguisticServerError");
            return;
        }

        // A missing or non-numeric position makes parseInt throw, which the final catch turns into
        // a server error.
        int position = Integer.parseInt(params.getProperty("calrevik.CLIR.patternPosition"));

        String term = null;
        String translation = null;
        int start = -1;
        int end = -1;

        // With no translation, the term shown is the word around the position, taken from the
        // sentence by extractWord.
        if (expression == null || expression.length() == 0)
        {
            start = -1;
            end = -1;
            translation = null;
            term = extractWord(params.getProperty("calrevik.CLIR.strToTranslate"), position);
        }
        else
        {
            // The reply must contain ';' after its first character. "a,b,c;word;[10-15]" splits on
            // ';', '[' and ']' into "a,b,c", "word" and "10-15"; with translationCount 2 the
            // translation becomes "a,b".
            if (expression.indexOf(";") > 0)
            {
                StringTokenizer valueStr =
                    new StringTokenizer(expression, ";[]");

                if (translationCount > 0)
                    translation = firstTokens(valueStr.nextToken(), translationCount);
                else
                    translation = valueStr.nextToken();

                term = valueStr.nextToken();

                if (valueStr.hasMoreTokens())
                {
                    String indexes =  valueStr.nextToken();
                    // The optional range is split at '-': "10-15" gives start 10 and end 15.
                    int pos = indexes.indexOf("-");

                    start =
                        Integer.parseInt(indexes.substring(0, pos));
                    end =
                        Integer.parseInt(indexes.substring(pos + 1));
                }
            }
            else
            {
                redirectWithError(session, res, "WAService.ServerError");
                return;
            }
        }

        // The source language stored here may be "english" if translate succeeded only on its
        // English retry.
        session.setAttribute("WAResultBean", new WebAssistantResultBean(
            null,
            buildIdiomScript(position, start, end),
            params.getProperty("calrevik.CLIR.sourceLanguage"),
            term,
            params.getProperty("calrevik.CLIR.targetLanguage"),
            translation));

        res.sendRedirect(RESULT_PAGE);
    }
    catch (ClientException e1)
    {
        // Each failure type is logged at level 0, which debugLog prints and logs, and reported as
        // a generic server error.
        debugLog(0, "Error:" + e1.getMessage());
        redirectWithError(session, res, "WAService.ServerError");
    }
    catch (DataException de)
    {
        debugLog(0, "Error:" + de.getMessage());
        redirectWithError(session, res, "WAService.ServerError");
    }
    catch (RemoteException re)
    {
        debugLog(0, "Error:" + re.getMessage());
        redirectWithError(session, res, "WAService.ServerError");
    }
    catch (NotBoundException nbe)
    {
        debugLog(0, "Error:" + nbe.getMessage());
        redirectWithError(session, res, "WAService.ServerError");
    }
    catch (MalformedURLException me)
    {
	debugLog(0, "Error:" + me.getMessage());
	redirectWithError(session, res, "WAService.ServerError");
    }
    catch (Exception oe)
    {
	debugLog(0, "Error:" + oe.getMessage());
        oe.printStackTrace();
	redirectWithError(session, res, "WAService.ServerError");
    }
    }

    /**
     * Only parameters present on the request are copied; absent ones leave their keys unset.
     */
    private Properties readParams(HttpServletRequest req)
    {
        debugLog(6, "readParams()");

        Properties params = new Properties();
        copyParam(params, req, SERVICE_PROP, "calrevik.CLIR.service");
	    copyParam(params, req, TARGET_LANG_PROP, "calrevik.CLIR.targetLanguage");
	    copyParam(params, req, SOURCE_LANG_PROP, "calrevik.CLIR.sourceLanguage");
	    copyParam(params, req, SENTENCE_PROP,	"calrevik.CLIR.strToTranslate");
	    copyParam(params, req, POSITION_PROP, "calrevik.CLIR.patternPosition");

        return params;
    }

    private boolean copyParam(
        Properties params,
        HttpServletRequest req,
        String oldName,
        String name)
    {
        try {
            // The encoding must be set before parameters are first read; the servlet API ignores
            // it afterwards, so only the first call here matters.
            req.setCharacterEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            getServletContext().log("Internal error with encoding.", e);
    	}
        if (req.getParameter(oldName) != null)
            params.setProperty(name, req.getParameter(oldName));
        return true;
    }

    private Service openService(HttpSession session) throws DataException, NotBoundException, ServiceException, RemoteException, MalformedURLException, ClientException
    {
	BasicClient client = (BasicClient) session.getAttribute("basicClient");
	if (client == null)
	    return null;

	// A missing or non-numeric count falls back to 0, which keeps all translations.
	String strCount = client.getProperty("calrevik.WA.nbTranslation");
	if (strCount != null)
	    {
		try
		    {
			translationCount = Integer.parseInt(strCount);
		    }
		catch (NumberFormatException nfe)
		    {
			translationCount = 0;
		    }
	    }
	else
	    {
		translationCount = 0;
	    }

	// Only client properties that are present are passed on; calrevik.WA.strategy is stored under
	// the calrevik.CLIR.strategy key.
	Properties configProperties = new Properties();
	String serverURL = client.getProperty("calrevik.CLIR.xelda.server");
	if (serverURL != null) configProperties.setProperty("calrevik.CLIR.xelda.server", serverURL);
	String typeConnection = client.getProperty("calrevik.CLIR.xelda.typeConnection");
	if (typeConnection != null) configProperties.setProperty("calrevik.CLIR.xelda.typeConnection", typeConnection);
	String strategie = client.getProperty("calrevik.WA.strategy");
	if (strategie != null) configProperties.setProperty("calrevik.CLIR.strategy", strategie);
	return ServiceFactory.init(ServiceFactory.LINGUISTIC, configProperties);
    }

    private String translate(Properties params) throws ServiceException
    {
        ServiceException exp = null;
        String expression = null;
        String sourceLanguage;
        // An IllegalArgumentException from the first attempt is kept and rethrown only if the
        // English retry also yields nothing; any other ServiceException propagates at once.
        params.setProperty("calrevik.CLIR.service", "lingua/AdvancedTranslation");
        try
        {
            expression = executeTranslation(params);
        }
        catch (ServiceException e)
        {
            if (e.getNestedException() instanceof IllegalArgumentException)
            {
                exp = e;
            }
            else
	        {
                throw e;
            }
        }
        if (expression != null && expression.length() > 0)
            return expression;

        sourceLanguage = params.getProperty("calrevik.CLIR.sourceLanguage");
        // When the source is not English the request is retried with "english" as source; the
        // original value is restored only if that retry is also empty.
        if (!sourceLanguage.equalsIgnoreCase("english"))
        {
            params.setProperty("calrevik.CLIR.sourceLanguage", "english");

            expression = executeTranslation(params);

            if (expression != null && expression.length() > 0)
                return expression;
            params.setProperty("calrevik.CLIR.sourceLanguage", sourceLanguage);
        }

        if (exp != null)
        {
            throw exp;
        }
        else
            return expression;
    }

    private String executeTranslation(Properties params) throws ServiceException
    {
        String expression;
        // A phrase lookup runs first, then a word lookup if it returns nothing; the last type used
        // stays in params.
        params.setProperty("calrevik.CLIR.strToTranslateType", "Phrase");

        expression = (String)service.execute(params);

        if (expression == null || expression.length() == 0)
        {
            params.setProperty("calrevik.CLIR.strToTranslateType", "Word");
            expression = (String)service.execute(params);
        }
        debugLog(5, "Result=[" + expression + "].");

        return expression;
    }

    private void redirectWithError(HttpSession session, HttpServletResponse res, String errorCode)
    {
        // An error result carries only the code; every other bean field is null.
        redirectWithResult(session, res, new WebAssistantResultBean(errorCode, null, null, null, null, null));
    }

    private void redirectWithResult(HttpSession session, HttpServletResponse res, WebAssistantResultBean result)
    {
        try
        {
    	    // If the redirect fails, a minimal HTML heading is written directly to the response
    	    // instead; a failure there is ignored.
    	    session.setAttribute("WAResultBean", result);

    	    res.sendRedirect(RESULT_PAGE);
        }
        catch (IOException e)
        {
    	    try
    	    {
    	        res.getOutputStream().print("<H1>WebAssistant: Server Error</H1>");
    	    }
	    	catch(IOException e2)
            {
            }
        }
    }

    // Script coloring the idiom around the position, with offsets relative to it.
    private String buildIdiomScript(int position, int start, int end)
    {
        // The script is built only when 0 < start < position < end. With position 12, start 10 and
        // end 15 it calls ChangeIdiomColor(-2,3); otherwise null is returned.
        if ((position > 0) && (start > 0) && (position > start) && (end > position))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("try {\n");
            sb.append("  opener.document.xwa_doc.ChangeIdiomColor(").append(start - position)
              .append(",").append(end - position).append(");\n");
            sb.append("} catch (exception) {}");

            return sb.toString();
        }
        return null;
    }


    private String firstTokens(String listTokens, int countMax)
    {
        // Returns "" for null, empty input or a non-positive count. "a,b,c" with 2 gives "a,b";
        // StringTokenizer skips empty fields, so "a,,b" counts as two tokens.
        if ((listTokens == null) || (listTokens.length() == 0) || (countMax <= 0))
    	    return "";

        String delim = ",";
        StringTokenizer st = new StringTokenizer(listTokens, delim);
        StringBuffer newList = new StringBuffer();
        int count = 0;

        while ((st.hasMoreElements()) && (count < countMax))
        {
            String token = st.nextToken();

            if (newList.length() > 0)
    		    newList.append(delim);

            newList.append(token);
            count += 1;
        }

        return newList.toString();
    }

    private String extractWord(String str, int pos)
    {
        if (str == null) return null;

        int max = str.length();
        int beginning = pos;
        int end = pos;

        // A position past the end is clamped to the length, so the scan starts from the end of the
        // sentence.
        if (max < pos) beginning = end = max;

        // The scan grows left and right over letters only. In "the cat sat" position 5 gives
        // beginning 4 and end 7, so "cat"; a position on a space between non-letters gives "".
        while ((beginning > 0) && (Character.isLetter(str.charAt(beginning - 1))))
            beginning--;

        while ((end < max) && (Character.isLetter(str.charAt(end))))
            end++;

        return str.substring(beginning, end);
    }

    private void debugLog(int verboseLevel, String message)
    {
	// Only levels 0 and 1 are written, both to standard output and to the servlet log.
	if (verboseLevel <= 1)
	    {
		System.out.println("WebAssistantServices: " + message);
		getServletContext().log("WebAssistantServices: " + message);
	    }
    }
}
