package calrevik.services.query;

/**
 * This class represents a proposal of a correction computed from an user query. One User Query can be composed of more than one expression. So each expression of an user query
 * (called Original Expression) can have several proposals.
 * 
 * @see OriginalExpression
 */
public class Proposal
{
	/**
	 * solution is the formatted text written into the constraint; message is the raw proposal
	 * text, also returned by toString.
	 */
	private String solution;

	private String message;

	private OriginalExpression expression;

	/**
	 * Every proposal built from the same constraint shares this container.
	 */
	private ConstraintContainer container;

	/**
	 * @param solution
	 *           Proposal as a sentence.
	 * @param message
	 *           Proposal in a printable format.
	 * @param expression
	 *           Original expression from which this proposal is calculated.
	 * @param container
	 *           Container where the original Constraint is held. Used by the query service, if the proposal is accepted, to modify the value of the original
	 *           Constraint object.
	 */
	public Proposal(String solution, String message, OriginalExpression expression, ConstraintContainer container)
	{
		this.solution = solution;
		this.message = message;
		this.expression = expression;
		this.container = container;
	}

	public String getSolution()
	{
		return solution;
	}

	public String getMessage()
	{
		return message;
	}

	public OriginalExpression getOrigExp()
	{
		return expression;
	}

	public ConstraintContainer getConstCont()
	{
		return container;
	}

	@Override
	public String toString()
	{
		return message;
	}
}
