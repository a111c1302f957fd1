package calrevik.lang;

import java.util.Stack;
import java.util.Vector;

import calrevik.data.Constraint;
import calrevik.data.DataException;

/** Translator of the query expressions (the Safir query language).
	<p>
	An expression is made of words, quoted phrases, groups in parentheses,
	and the binary operators and, or, and not (and: several terms with no
	operator between them), near and within, these two with an optional
	distance in parentheses: <code>near(3)</code>. Proximity binds tighter than
	and, which binds tighter than or.
	<p>
	<code>translate</code> parses the expression and walks it bottom-up,
	calling the <code>apply</code> methods that the subclasses implement; these
	work on <code>stack_</code>, and the translation is the object left on it.
*/

public abstract class SafirTranslator {

	/**
	 * The kinds must stay consecutive and in the order of the operators array: operatorWords reads
	 * operators[kind - AND] and operator() loops from the first to the last kind.
	 */
	protected static final int AND = 8;
	protected static final int OR = 9;
	protected static final int AND_NOT = 10;
	protected static final int NEAR = 11;
	protected static final int WITHIN = 12;

	/** Distance of a proximity operator written with none. */
	protected static final int DEFAULT_DISTANCE = 10;

	protected Stack stack_ = new Stack();

	private String[] operators;
	private boolean acceptPhrases;
	private boolean acceptGroups;
	private boolean implicitAnd;
	private boolean acceptDistance;
	private boolean ignoreCase;

	private Vector tokens;
	private int pos;
	private int distance = DEFAULT_DISTANCE;

	/** @param and the and operator
		@param or the or operator
		@param andNot the and not operator
		@param not the unary not operator: not read, the language has none
		@param near the near operator
		@param within the within operator
		@param acceptPhrases true if quoted phrases are accepted
		@param acceptGroups true if groups in parentheses are accepted
		@param implicitAnd true if terms with no operator between them are joined by and
		@param acceptDistance true if a proximity operator may give a distance
		@param ignoreCase true if the operators are recognized in any case
	*/
	protected SafirTranslator(String and, String or, String andNot, String not,
		String near, String within, boolean acceptPhrases, boolean acceptGroups,
		boolean implicitAnd, boolean acceptDistance, boolean ignoreCase)
	{
		// Same order as the kind constants; the not operator is not stored.
		operators = new String[] { and, or, andNot, near, within };
		this.acceptPhrases = acceptPhrases;
		this.acceptGroups = acceptGroups;
		this.implicitAnd = implicitAnd;
		this.acceptDistance = acceptDistance;
		this.ignoreCase = ignoreCase;
	}

	/** Translate the value of a constraint.
		@param c the constraint whose value is an expression
		@return the translation, "" for an empty expression
		@throws DataException if the expression is not well formed
	*/
	public String translate(Constraint c) throws DataException {
		// The parse state lives in fields, so one instance runs one translation at a time;
		// clearing drops what a failed translation left on the stack.
		stack_.clear();
		tokens = split(c.getValue() == null ? "" : c.getValue());
		pos = 0;
		if (tokens.isEmpty())
			return "";
		parseOr();
		if (pos < tokens.size())
			throw new DataException("Unexpected [" + tokens.elementAt(pos) + "] in query expression: " + c.getValue());
		return String.valueOf(stack_.pop());
	}

	/** @return the distance of the proximity operator being applied */
	protected int getDistanceParameter() {
		return distance;
	}

	/** Apply a binary operator (and, or, and not) to the two operands on the stack. */
	protected abstract void applyExpr(Token t);

	/** Apply a proximity operator (near, within) to the two operands on the stack. */
	protected abstract void applyProximityExpr(Token t);

	protected abstract void applyWord(String word);

	/** @param phrase the words of a quoted phrase, without the quotes */
	protected abstract void applyPhrase(String phrase);

	/** Apply the parentheses of a group to the operand on the stack. */
	protected abstract void applyGroup();

	private void parseOr() throws DataException {
		parseAnd();
		Token t;
		// Left-associative: a or b or c is applied as (a or b) or c.
		while ((t = operator(OR, OR)) != null) {
			parseAnd();
			applyExpr(t);
		}
	}

	private void parseAnd() throws DataException {
		parseProximity();
		while (true) {
			Token t = operator(AND, AND_NOT);
			if (t == null) {
				// An implicit and is made only when the next token can start a term; its Token has
				// a null image, which applyExpr must accept.
				if (!implicitAnd || pos >= tokens.size() || isOperator(pos) || ")".equals(tokens.elementAt(pos)))
					return;
				t = new Token(AND, null);
			}
			parseProximity();
			applyExpr(t);
		}
	}

	private void parseProximity() throws DataException {
		parseTerm();
		Token t;
		while ((t = operator(NEAR, WITHIN)) != null) {
			int d = DEFAULT_DISTANCE;
			// Split gives "near(3)" as near, (, 3, ), so the distance is the three tokens after
			// the operator. When the middle one is not an integer, nothing is consumed and the
			// parenthesis starts a group term.
			if (acceptDistance && "(".equals(peek()) && pos + 2 < tokens.size()
				&& ")".equals(tokens.elementAt(pos + 2)))
			{
				try {
					d = Integer.parseInt((String) tokens.elementAt(pos + 1));
					pos += 3;
				}
				catch (NumberFormatException e) {
					// a group, not a distance
				}
			}
			parseTerm();
			// Set only after the right operand is parsed: a group there may apply its own
			// proximity operators, each resetting the distance to the default.
			distance = d;
			applyProximityExpr(t);
			distance = DEFAULT_DISTANCE;
		}
	}

	private void parseTerm() throws DataException {
		String s = peek();
		// The end of input, a closing parenthesis or an operator where a term is due is a syntax
		// error.
		if (s == null || ")".equals(s) || isOperator(pos))
			throw new DataException("Missing term in query expression at [" + (s == null ? "end" : s) + "]");
		pos++;
		if (s.equals("(")) {
			if (!acceptGroups)
				throw new DataException("Groups are not accepted in query expressions");
			parseOr();
			if (!")".equals(peek()))
				throw new DataException("Missing ) in query expression");
			pos++;
			applyGroup();
		}
		else if (s.startsWith("\"")) {
			if (!acceptPhrases)
				throw new DataException("Phrases are not accepted in query expressions");
			// The phrase token carries only its opening quote, removed here along with the spaces
			// inside the quotes; an empty phrase gives "".
			applyPhrase(s.substring(1).trim());
		}
		else {
			applyWord(s);
		}
	}

	/** Read the operator at the current position if its kind is between first
		and last; of two operators written there ("and", "and not"), the longer one. */
	private Token operator(int first, int last) {
		Token t = null;
		int length = 0;
		for (int kind = first; kind <= last; kind++) {
			String[] words = operatorWords(kind);
			// Skips unset operators, those no longer than a match already found, and those running
			// past the last token; so "and not" wins over "and" at the same place.
			if (words == null || words.length <= length || pos + words.length > tokens.size())
				continue;
			StringBuffer image = new StringBuffer();
			boolean found = true;
			for (int i = 0; found && i < words.length; i++) {
				String s = (String) tokens.elementAt(pos + i);
				found = ignoreCase ? words[i].equalsIgnoreCase(s) : words[i].equals(s);
				// The image keeps the spelling written in the expression, not the configured
				// operator.
				image.append(i > 0 ? " " : "").append(s);
			}
			if (found) {
				t = new Token(kind, image.toString());
				length = words.length;
			}
		}
		// Moves past the matched words only; with no match the position is unchanged.
		pos += length;
		return t;
	}

	private boolean isOperator(int at) {
		// Look-ahead: the position is restored and nothing is consumed.
		int saved = pos;
		pos = at;
		boolean found = operator(AND, WITHIN) != null;
		pos = saved;
		return found;
	}

	private String[] operatorWords(int kind) {
		String op = operators[kind - AND];
		// A multi-word operator such as "and not" becomes one word per token to match.
		return (op == null) ? null : op.trim().split("\\s+");
	}

	private String peek() {
		return (pos < tokens.size()) ? (String) tokens.elementAt(pos) : null;
	}

	/** Split an expression into words, parentheses and phrases
		(a phrase is kept with its opening quote only). */
	private Vector split(String expr) throws DataException {
		// Parentheses are always tokens of their own and a word stops at a quote, so "a(b" gives
		// a, (, b.
		Vector v = new Vector();
		int i = 0;
		while (i < expr.length()) {
			char c = expr.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			}
			else if (c == '(' || c == ')') {
				v.addElement(String.valueOf(c));
				i++;
			}
			else if (c == '"') {
				int end = expr.indexOf('"', i + 1);
				if (end < 0)
					throw new DataException("Missing \" in query expression: " + expr);
				// Kept with its opening quote so parseTerm can tell a phrase from a word; an
				// unclosed quote is an error.
				v.addElement(expr.substring(i, end));
				i = end + 1;
			}
			else {
				int start = i;
				while (i < expr.length() && !Character.isWhitespace(expr.charAt(i))
					&& "()\"".indexOf(expr.charAt(i)) < 0)
				{
					i++;
				}
				v.addElement(expr.substring(start, i));
			}
		}
		return v;
	}
}
