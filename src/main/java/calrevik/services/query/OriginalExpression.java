package calrevik.services.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents an original expression of a user query, together with the proposals which can replace it.
 * 
 * @see Proposal
 */
public class OriginalExpression
{
	/**
	 * Original expression provided by the user
	 */
	private String expression;

	/**
	 * Proposals
	 */
	private List proposals;
	
	/**
	 * Index of the term within its own constraint's term list. applyProposal passes it to
	 * modifyTerm.
	 */
	private int position;

	/**
	 * Creates a new OriginalExpression with the original expression provided by the user.
	 * 
	 * @param expression
	 *           User expression.
	 * @param position
	 *           Position of the expression in the query.
	 */
	public OriginalExpression(String expression, int position)
	{
		this.expression = expression;
		this.position = position;
		proposals = new ArrayList(5);
	}

	/**
	 * Returns the original expression.
	 */
	public String getExp()
	{
		return expression;
	}

	/**
	 * Adds a Proposal.
	 */
	public void addProposal(Proposal proposal)
	{
		proposals.add(proposal);
	}

	/**
	 * Returns the proposals.
	 */
	public List getProposals()
	{
		return proposals;
	}

	/**
	 * Returns the position of this expression in the query expression.
	 */
	public int getPosition()
	{
		return position;
	}
	
	/**
	 * Prints the expression and every proposal message to standard output.
	 */
	public void affiche()
	{
		System.out.println("Original expression : " + expression);
		for (Iterator it = proposals.iterator(); it.hasNext();){
			System.out.println("------------> " + ((Proposal)it.next()).getMessage());
		}
	}
}
