/*
 * Rewrites the value of a Constraint by walking its parsed expression with the inherited
 * translator and rebuilding the text on a string stack, swapping each word found in a replacement
 * map. translateConstraint holds the map in a field for a single translation, so one instance must
 * not run two translations at once. Operators keep the spelling of their token where the token has
 * an image.
 */
package calrevik.services.query;

import java.util.HashMap;
import java.util.StringTokenizer;

import calrevik.data.Constraint;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.lang.SafirTranslator;
import calrevik.lang.Token;

/**
 * Rewrites the value of a Constraint, substituting the replacement terms.
 */
public class QueryTranslator extends SafirTranslator
{
	private HashMap replacements;

	public QueryTranslator()
	{
		super(
			"and",
			"or",
			"and not",
			null,
			"near",
			"within",
			true,
			true,
			true,
			true,
			true);
	}

	public Constraint translateConstraint(HashMap map, Constraint cnstr)
		throws DataException
	{
		replacements = map;
		Constraint newer =
			DataFactory.createConstraint(cnstr.getName(), cnstr.getOp(), super.translate(cnstr));
		replacements = null;
		return newer;
	}

	@Override
	protected void applyExpr(Token t)
	{
		// The right operand was pushed last, so it pops first.
		String arg2 = (String) stack_.pop();
		String arg1 = (String) stack_.pop();
		switch (t.kind)
		{
			case AND :
				// With no token image, AND is written as a single space, so a and b becomes a b.
				pushBinaryExpr(t, " ", arg1, arg2);
				break;
			case OR :
				pushBinaryExpr(t, "or", arg1, arg2);
				break;
			case AND_NOT :
				pushBinaryExpr(t, "andnot", arg1, arg2);
				break;
		}
	}

	@Override
	protected void applyProximityExpr(Token t)
	{
		String arg2 = (String) stack_.pop();
		String arg1 = (String) stack_.pop();
		switch (t.kind)
		{
			case NEAR :
				pushProximityExpr(t, "near", arg1, arg2);
				break;
			case WITHIN :
				pushProximityExpr(t, "within", arg1, arg2);
				break;
		}
	}

	@Override
	protected void applyWord(String word)
	{
		String repl = (String) replacements.get(word);
		if (repl != null)
		{
			// A replacement that contains a space is quoted so it stays one term; replacing colour
			// with light blue pushes "light blue".
			if (repl.indexOf(' ') >= 0)
			{
				repl = '"' + repl + '"';
			}
		}
		else
		{
			repl = word;
		}
		stack_.push(repl);
	}

	@Override
	protected void applyPhrase(String phrase)
	{
		StringBuffer b = new StringBuffer();
		StringTokenizer st = new StringTokenizer(phrase, " ");
		while (st.hasMoreTokens())
		{
			String word = st.nextToken();
			String repl = (String) replacements.get(word);
			// Inside a phrase the replacements are not quoted, because the whole phrase is quoted
			// once at the end; words are joined again with single spaces.
			b.append(repl != null ? repl : word);
			b.append(' ');
		}

		stack_.push('"' + b.toString().trim() + '"');
	}

	@Override
	protected void applyGroup()
	{
		String arg = (String) stack_.pop();
		stack_.push('(' + arg + ')');
	}

	private void pushBinaryExpr(Token t, String defaultImg, String arg1, String arg2)
	{
		String tImg = (t.image != null) ? t.image : defaultImg;
		// An image with visible text gets a space on each side, so or yields a or b.
		if (tImg.trim().length() > 0)
			tImg = ' ' + tImg + ' ';

		stack_.push(new String(arg1 + tImg + arg2));
	}

	private void pushProximityExpr(Token t, String defaultImg, String arg1, String arg2)
	{
		String tImg = (t.image != null) ? t.image : defaultImg;
		// The distance is appended only when it differs from the default; a distance of 5 gives a
		// near(5) b.
		if (getDistanceParameter() != DEFAULT_DISTANCE)
			tImg += '(' + String.valueOf(getDistanceParameter()) + ')';
		stack_.push(new String(arg1 + ' ' + tImg + ' ' + arg2));
	}
}
