package calrevik.server.communication.rmi;

/*
 * Part of the stand-in for the search server (see RmiApiImpl): one back-end of the
 * stand-in, i.e. the documents of one folder of its data (one HTML file each), the
 * matching of a query's constraints against them, and the results it returns.
 */

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import calrevik.data.Attribute;
import calrevik.data.AttributeImpl;
import calrevik.data.Constraint;
import calrevik.data.DataConstants;
import calrevik.data.DataFactory;
import calrevik.data.Query;
import calrevik.data.Result;
import calrevik.data.ResultImpl;

class StandInBackend
{
    /** Operators of the query language, in lower case */
    static final List OPERATORS = Arrays.asList(new String[] { "and", "or", "andnot", "not" });

    /** Internal name of the back-end */
    final String name;

    /** The documents, in the order of their file names */
    final Vector documents = new Vector();

    /** Names of the attributes of the results */
    private final Vector resultAttributes;

    StandInBackend(String name, File folder, Vector resultAttributes) throws IOException
    {
        this.name = name;
        this.resultAttributes = resultAttributes;
        File[] files = folder.listFiles();
        if (files == null)
        {
            throw new IOException("No document folder " + folder);
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].getName().endsWith(".html"))
            {
                documents.addElement(new Document(files[i]));
            }
        }
    }

    /**
     * Returns the document whose id (file name without extension) is given, or null.
     */
    Document getDocument(String id)
    {
        for (Enumeration e = documents.elements(); e.hasMoreElements();)
        {
            Document doc = (Document) e.nextElement();
            if (doc.id.equals(id))
            {
                return doc;
            }
        }
        return null;
    }

    /**
     * Returns the result of the document for the query: the result attributes of the
     * back-end that the document has, the url referring to the document's content,
     * the source (this back-end) and the score.
     */
    Result createResult(Document doc, Query query)
    {
        Vector attributes = new Vector();
        for (Enumeration e = resultAttributes.elements(); e.hasMoreElements();)
        {
            String attribute = (String) e.nextElement();
            String value = (String) doc.attributes.get(attribute);
            if (attribute.equals(DataConstants.SOURCE_ATTRIBUTE_LABEL))
            {
                attributes.addElement(new AttributeImpl(attribute, name));
            }
            else if (attribute.equals(DataConstants.SCORE_ATTRIBUTE_LABEL))
            {
                attributes.addElement(new AttributeImpl(attribute, String.valueOf(doc.score(query))));
            }
            else if (attribute.equals(DataConstants.URL_ATTRIBUTE_LABEL) && value != null)
            {
                attributes.addElement(new AttributeImpl(attribute, value,
                    DataFactory.createEmbeddedObjectReference(name, doc.id.getBytes(StandardCharsets.UTF_8))));
            }
            else if (value != null)
            {
                attributes.addElement(new AttributeImpl(attribute, value));
            }
        }
        return new ResultImpl(name, (Attribute[]) attributes.toArray(new Attribute[attributes.size()]));
    }

    /**
     * One document: its HTML content and the attributes read from it (title, the meta
     * tags by name, body text, abstract).
     */
    static class Document
    {
        final String id;
        final byte[] content;
        final Hashtable attributes = new Hashtable();
        /** Words of all the attributes but the url and the abstract, for the full-text constraints */
        final String[] words;

        Document(File file) throws IOException
        {
            String fileName = file.getName();
            id = fileName.substring(0, fileName.lastIndexOf('.'));
            content = Files.readAllBytes(file.toPath());
            org.jsoup.nodes.Document html = Jsoup.parse(new String(content, StandardCharsets.UTF_8));
            attributes.put("title", html.title());
            for (Element meta : html.select("meta[name]"))
            {
                attributes.put(meta.attr("name"), meta.attr("content"));
            }
            String body = html.body().text();
            attributes.put("body", body);
            int end = body.indexOf(". ");
            attributes.put("abstract", end < 0 ? body : body.substring(0, end + 1));

            StringBuffer text = new StringBuffer();
            for (Enumeration e = attributes.keys(); e.hasMoreElements();)
            {
                String key = (String) e.nextElement();
                if (!key.equals(DataConstants.URL_ATTRIBUTE_LABEL) && !key.equals("abstract"))
                {
                    text.append(' ').append(attributes.get(key));
                }
            }
            words = split(text.toString());
        }

        /**
         * Returns true if the document satisfies the constraints of the query, joined by
         * AND or OR according to the query's connector. A query without constraint
         * matches nothing.
         */
        boolean matches(Query query)
        {
            boolean and = query.getConnector();
            boolean any = false;
            boolean result = and;
            for (Enumeration e = query.getConstraints(); e.hasMoreElements();)
            {
                boolean match = matches((Constraint) e.nextElement());
                result = and ? result && match : result || match;
                any = true;
            }
            return any && result;
        }

        /**
         * Returns a score from 0 to 100: ten points for each occurrence in the document
         * of a word of the text constraints (operators aside).
         */
        int score(Query query)
        {
            int count = 0;
            for (Enumeration e = query.getConstraints(); e.hasMoreElements();)
            {
                Constraint c = (Constraint) e.nextElement();
                String[] terms = c.getOp() == 1 ? split(c.getValue()) : new String[0];
                for (int i = 0; i < words.length; i++)
                {
                    for (int j = 0; j < terms.length; j++)
                    {
                        if (terms[j].equals(words[i]) && !OPERATORS.contains(terms[j]))
                        {
                            count++;
                        }
                    }
                }
            }
            return Math.min(100, 10 * count);
        }

        private boolean matches(Constraint c)
        {
            String op = c.getOpName();
            String value = c.getValue();
            String attribute = (String) attributes.get(c.getName());
            String[] text = DataConstants.FULLTEXT_ATTR_NAME.equals(c.getName()) ? words
                : attribute == null ? null : split(attribute);
            if (text == null)
            {
                return false;
            }
            if (op == null || c.getOp() == 1)
            {
                return new Expression(value).matches(text);
            }
            if (op.equals(DataConstants.NONE_CONSTRAINT_LABEL))
            {
                return true;
            }
            if (attribute == null)
            {
                return false;
            }
            if (op.equals("BETWEEN"))
            {
                String[] bounds = value.split("(?i)\\s*(,|;|\\sand\\s)\\s*");
                return bounds.length == 2 && compare(attribute, bounds[0]) >= 0
                    && compare(attribute, bounds[1]) <= 0;
            }
            int cmp = compare(attribute, value);
            if (op.equals("=") || op.equals(DataConstants.EQUALS_TO_CONSTRAINT_LABEL))
            {
                return cmp == 0;
            }
            if (op.equals("<") || op.equals(DataConstants.BEFORE_CONSTRAINT_LABEL))
            {
                return cmp < 0;
            }
            if (op.equals(">") || op.equals(DataConstants.AFTER_CONSTRAINT_LABEL))
            {
                return cmp > 0;
            }
            if (op.equals("<="))
            {
                return cmp <= 0;
            }
            if (op.equals(">="))
            {
                return cmp >= 0;
            }
            return false;
        }
    }

    /**
     * Compares two values as numbers if both are, else as text ignoring case (dates
     * are written yyyy-mm-dd, so that they compare as text).
     */
    static int compare(String a, String b)
    {
        try
        {
            return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        }
        catch (NumberFormatException e)
        {
            return a.trim().compareToIgnoreCase(b.trim());
        }
    }

    /**
     * Splits a text into its lower-case words (letters and digits; a '*' is kept at
     * the end of a word).
     */
    static String[] split(String text)
    {
        Vector words = new Vector();
        String[] parts = text.toLowerCase().split("[^\\p{L}\\p{N}*]+");
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].length() > 0)
            {
                words.addElement(parts[i]);
            }
        }
        return (String[]) words.toArray(new String[words.size()]);
    }

    /**
     * A text expression of the query language: words and "quoted phrases", joined by
     * AND (also when no operator is written), OR, ANDNOT or NOT, with parentheses for
     * groups. A word ending with '*' matches the words it begins.
     */
    static class Expression
    {
        private final Vector tokens = new Vector();
        private int pos = 0;
        private String[] text;

        Expression(String expression)
        {
            java.util.regex.Matcher m =
                java.util.regex.Pattern.compile("\"[^\"]*\"?|\\(|\\)|[^\\s()\"]+").matcher(expression);
            while (m.find())
            {
                tokens.addElement(m.group());
            }
        }

        boolean matches(String[] text)
        {
            this.text = text;
            pos = 0;
            return or();
        }

        private boolean or()
        {
            boolean result = and();
            while (pos < tokens.size() && "OR".equalsIgnoreCase((String) tokens.elementAt(pos)))
            {
                pos++;
                result = and() | result;
            }
            return result;
        }

        private boolean and()
        {
            boolean result = term();
            while (pos < tokens.size())
            {
                String token = (String) tokens.elementAt(pos);
                if (token.equals(")") || token.equalsIgnoreCase("OR"))
                {
                    break;
                }
                if (token.equalsIgnoreCase("ANDNOT") || token.equalsIgnoreCase("NOT"))
                {
                    pos++;
                    result = !term() & result;
                }
                else
                {
                    if (token.equalsIgnoreCase("AND"))
                    {
                        pos++;
                    }
                    result = term() & result;
                }
            }
            return result;
        }

        private boolean term()
        {
            if (pos >= tokens.size())
            {
                return false;
            }
            String token = (String) tokens.elementAt(pos++);
            if (token.equals("("))
            {
                boolean result = or();
                if (pos < tokens.size() && tokens.elementAt(pos).equals(")"))
                {
                    pos++;
                }
                return result;
            }
            return contains(split(token));
        }

        /** Returns true if the text holds the words in this order, one after the other */
        private boolean contains(String[] phrase)
        {
            if (phrase.length == 0)
            {
                return false;
            }
            for (int i = 0; i + phrase.length <= text.length; i++)
            {
                int j = 0;
                while (j < phrase.length && matchesWord(phrase[j], text[i + j]))
                {
                    j++;
                }
                if (j == phrase.length)
                {
                    return true;
                }
            }
            return false;
        }

        private static boolean matchesWord(String pattern, String word)
        {
            return pattern.endsWith("*") ? word.startsWith(pattern.substring(0, pattern.length() - 1))
                : pattern.equals(word);
        }
    }
}
