package calrevik.services.query.sqlet;

/*
 * Stand-in for the Sqlet suggestion server that SqletSuggestionService queries over HTTP
 * (GET /bin/sqletSearch?xml=<query>...<word_name>word</word_name>...</query>). It listens on
 * 127.0.0.1 (port: args[0], default 1972) and proposes the words of its word list for the
 * query's language (resource <language>.txt of this package) that share the first four
 * letters of the word, at most <number> of them. Point the web application at it with
 * -Dcalrevik.QUERYSERVICE.sqlet.url=http://127.0.0.1:<port>/bin/sqletSearch
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SqletServer implements HttpHandler
{
	private HttpServer server;

	/**
	 * Starts the server on 127.0.0.1.
	 * @param port the port, 0 for any free one
	 */
	public SqletServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/bin/sqletSearch", this);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		String xml = URLDecoder.decode(query == null ? "" : query, "UTF-8");
		String word = element(xml, "word_name", "");
		int number = Integer.parseInt(element(xml, "number", "3"));
		StringBuffer answer = new StringBuffer("<?xml version=\"1.0\"?>\n<results>\n<result>\n");
		answer.append("<word>").append(word).append("</word>\n");
		Vector words = suggest(element(xml, "language", "english"), word, number);
		for (int i = 0; i < words.size(); i++)
			answer.append("<word>").append(words.elementAt(i)).append("</word>\n");
		answer.append("</result>\n</results>\n");
		byte[] bytes = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** @return the words of the language's list sharing the first four letters of the word */
	private Vector suggest(String language, String word, int number) throws IOException
	{
		Vector words = new Vector();
		InputStream in = getClass().getResourceAsStream(language + ".txt");
		if (in == null || word.length() < 4)
			return words;
		String stem = word.toLowerCase().substring(0, 4);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line = reader.readLine(); line != null && words.size() < number; line = reader.readLine())
		{
			line = line.trim();
			if (line.startsWith(stem) && !line.equalsIgnoreCase(word))
				words.addElement(line);
		}
		reader.close();
		return words;
	}

	private static String element(String xml, String name, String defaultValue)
	{
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1).trim() : defaultValue;
	}

	public static void main(String[] args) throws IOException
	{
		SqletServer server = new SqletServer(args.length > 0 ? Integer.parseInt(args[0]) : 1972);
		System.out.println("Sqlet stand-in listening on 127.0.0.1:" + server.getPort());
	}
}
