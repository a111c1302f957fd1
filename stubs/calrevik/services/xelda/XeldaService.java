package calrevik.services.xelda;

/*
 * Stand-in for the XeLDA linguistic server (Xerox) and its client, which the Web Assistant
 * reaches through calrevik.services.Service: its services lingua/LanguageGuesser and
 * lingua/AdvancedTranslation are computed here from the bilingual word lists
 * <source>_<target>.txt of this package's resources (english_french.txt), read both ways.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import calrevik.services.Service;
import calrevik.services.ServiceException;

public class XeldaService implements Service
{
	/** The word lists of the stand-in, as source_target */
	private static final String[] LISTS = { "english_french" };

	/** Dictionaries (Hashtable expression -> translations) by "source_target" */
	private Hashtable dictionaries = new Hashtable();

	/** Words (Hashtable word -> word) by language */
	private Hashtable vocabularies = new Hashtable();

	public XeldaService(Properties config) throws ServiceException
	{
		for (int i = 0; i < LISTS.length; i++)
			load(LISTS[i]);
	}

	public Object execute(Properties params) throws ServiceException
	{
		String service = params.getProperty("calrevik.CLIR.service");
		String text = params.getProperty("calrevik.CLIR.strToTranslate");
		if (text == null)
			throw new ServiceException("No text given");
		if ("lingua/LanguageGuesser".equals(service))
			return guessLanguage(text);
		if ("lingua/AdvancedTranslation".equals(service))
			return translate(params, text);
		throw new ServiceException("Unknown service: " + service);
	}

	/**
	 * @return the language most of the words of the text belong to, "Unknown" if none
	 */
	private String guessLanguage(String text)
	{
		String best = "Unknown";
		int bestCount = 0;
		for (Enumeration e = vocabularies.keys(); e.hasMoreElements();)
		{
			String language = (String) e.nextElement();
			Hashtable words = (Hashtable) vocabularies.get(language);
			int count = 0;
			for (StringTokenizer st = new StringTokenizer(text.toLowerCase(Locale.ROOT), " \t\r\n.,;:!?\"()"); st.hasMoreTokens();)
				if (words.containsKey(st.nextToken()))
					count++;
			if (count > bestCount)
			{
				best = language;
				bestCount = count;
			}
		}
		return best;
	}

	/**
	 * Translates the idiom (strToTranslateType Phrase) or the word (Word) found at
	 * patternPosition in the text.
	 * @return "translations;term;[start-end]", empty if the list has no translation
	 * (or the text is already in the target language)
	 * @throws ServiceException nesting an IllegalArgumentException if no list
	 * translates from the source language to the target one
	 */
	private String translate(Properties params, String text) throws ServiceException
	{
		String source = lower(params.getProperty("calrevik.CLIR.sourceLanguage"));
		String target = lower(params.getProperty("calrevik.CLIR.targetLanguage"));
		if (source.equals(target) && vocabularies.containsKey(source))
			return "";
		String pair = source + "_" + target;
		Hashtable dictionary = (Hashtable) dictionaries.get(pair);
		if (dictionary == null)
			throw new ServiceException("No dictionary " + pair,
				new IllegalArgumentException("No dictionary " + pair));
		int position = Integer.parseInt(params.getProperty("calrevik.CLIR.patternPosition", "0"));
		boolean phrase = "Phrase".equals(params.getProperty("calrevik.CLIR.strToTranslateType"));
		String lowerText = text.toLowerCase(Locale.ROOT);

		String term = null;
		int start = -1;
		for (Enumeration e = dictionary.keys(); e.hasMoreElements();)
		{
			String expression = (String) e.nextElement();
			if (phrase != (expression.indexOf(' ') > 0))
				continue;
			for (int at = lowerText.indexOf(expression); at >= 0; at = lowerText.indexOf(expression, at + 1))
			{
				int end = at + expression.length();
				if (at <= position && position <= end && isWordStart(lowerText, at) && isWordStart(lowerText + " ", end + 1)
					&& (term == null || expression.length() > term.length()))
				{
					term = expression;
					start = at;
				}
			}
		}
		if (term == null)
			return "";
		return dictionary.get(term) + ";" + text.substring(start, start + term.length())
			+ ";[" + start + "-" + (start + term.length()) + "]";
	}

	/** @return true if no letter comes before the given index */
	private static boolean isWordStart(String text, int index)
	{
		return index == 0 || !Character.isLetter(text.charAt(index - 1));
	}

	private static String lower(String language)
	{
		return language == null ? "" : language.toLowerCase(Locale.ROOT);
	}

	/** Reads a word list into the dictionaries of both directions and the vocabularies */
	private void load(String name) throws ServiceException
	{
		String source = name.substring(0, name.indexOf('_'));
		String target = name.substring(name.indexOf('_') + 1);
		Hashtable forward = new Hashtable();
		Hashtable backward = new Hashtable();
		InputStream in = getClass().getResourceAsStream(name + ".txt");
		if (in == null)
			throw new ServiceException("No word list " + name);
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq < 0)
					continue;
				String expression = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
				String translations = line.substring(eq + 1).trim();
				forward.put(expression, translations);
				for (StringTokenizer st = new StringTokenizer(translations, ","); st.hasMoreTokens();)
				{
					String translation = st.nextToken().trim().toLowerCase(Locale.ROOT);
					String known = (String) backward.get(translation);
					backward.put(translation, known == null ? expression : known + "," + expression);
				}
			}
			reader.close();
		}
		catch (IOException e)
		{
			throw new ServiceException("Can't read the word list " + name, e);
		}
		dictionaries.put(source + "_" + target, forward);
		dictionaries.put(target + "_" + source, backward);
		vocabularies.put(source, words(forward));
		vocabularies.put(target, words(backward));
	}

	/** @return the single words of the expressions of a dictionary */
	private static Hashtable words(Hashtable dictionary)
	{
		Hashtable words = new Hashtable();
		for (Enumeration e = dictionary.keys(); e.hasMoreElements();)
			for (StringTokenizer st = new StringTokenizer((String) e.nextElement(), " '"); st.hasMoreTokens();)
			{
				String word = st.nextToken();
				words.put(word, word);
			}
		return words;
	}
}
