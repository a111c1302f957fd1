package calrevik.lang;

/** Operator token of a query expression.
	@see SafirTranslator
*/

public class Token {

	/** Kind of the operator: 8 and, 9 or, 10 and not, 11 near, 12 within. */
	public int kind;

	/** Operator as written in the expression, null for an implicit and. */
	public String image;

	public Token(int kind, String image) {
		this.kind = kind;
		this.image = image;
	}
}
