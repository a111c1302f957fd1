package calrevik.services.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import calrevik.data.Constraint;
import calrevik.data.DataException;
import calrevik.data.DataFactory;

abstract public class QueryServiceAbstract implements QueryService
{
	protected static final boolean DEBUG = false;

	/**
	 * Keyed by term text. It is replaced after each getProposals call, so only the last call's
	 * terms stay cached.
	 */
	private HashMap proposalCache = new HashMap(); // cache for the last proposals

	protected int serviceId; // the serviceId of the current Service.

	protected String serviceName; // the name of the service

	protected boolean interaction; // true when the service is interactive.

	public abstract List getPropsWord(WrapperBridge bridge, String input, Object[] args) throws QueryException;

	public abstract String autoFormat(String inputWord);

	public void initialization(int serviceId, String serviceName, boolean interaction)
		throws Exception
	{
		trace(2, "BEGIN AbstractQueryService.initialization");
		this.serviceId = serviceId;
		this.serviceName = serviceName;
		this.interaction = interaction;
		trace(2, "END AbstractQueryService.initialization");
	}

	/**
	 * Returns the name of the service.
	 */
	public String getName()
	{
		return serviceName;
	}

	/**
	 * Return a List of OriginalExpressions, each one corresponding to a modifiable term from the original user query.
	 */
	public List getProposals(WrapperBridge bridge, List containers, Object[] args)
		throws QueryException
	{
		trace(2, "BEGIN QueryService.getProposals");

		List expressions;

		// Collects only the terms seen in this call; it becomes the new cache at the end.
		HashMap updatedProposalCache = new HashMap();
		expressions = new ArrayList(5);

		// Loop on the terms in the query and get the proposals for each of these
		// string terms.
		Iterator contIt = containers.iterator();
		while (contIt.hasNext())
		{
			ConstraintContainer container = (ConstraintContainer) contIt.next();
			// Positions restart at 0 for each container because positions are per constraint.
			int position = 0;
			Iterator termsIt = parseConstraint(container.getConstraint()).iterator();
			while (termsIt.hasNext())
			{
				String term = (String) termsIt.next();
				container.addTerm(term, position);
				OriginalExpression originalExpr = new OriginalExpression(term, position);
				List propositions;
				// Cached proposals are reused only if both argument arrays are non-null and their
				// first elements are equal. A non-null args then needs at least one element.
				if (proposalCache.containsKey(term) && args != null && lastArgs != null
					&& args[0].equals(lastArgs[0]))
				{
					propositions = (List) proposalCache.get(term);
					if (!updatedProposalCache.containsKey(term))
					{
						updatedProposalCache.put(term, propositions);
					}

				}
				else
				{
					propositions = getPropsWord(bridge, term, args);
					proposalCache.put(term, propositions);
					updatedProposalCache.put(term, propositions);
				}
				// Terms with no proposals are not returned, but position still advances, so
				// positions keep matching the container's term list.
				if (!propositions.isEmpty())
					expressions.add(originalExpr);
				for (Iterator propIt = propositions.iterator(); propIt.hasNext();)
				{
					String proposition = (String) propIt.next();
					// The formatted text becomes the solution and the raw text becomes the
					// message.
					String solution = autoFormat(proposition);
					originalExpr.addProposal(new Proposal(solution, proposition, originalExpr, container));
				}
				position++;
			}
		}
		// Stored after the loop, so every term in this call is compared with the previous call's
		// arguments.
		lastArgs = args;
		proposalCache = updatedProposalCache;

		trace(2, "END QueryService.getProposals");

		return expressions;
	}

	/**
	 * Modify the Constraint objects. Must be called when doing the modifying a Constraint object.
	 * 
	 * @throws DataException
	 */
	public void modifyConstraints(List proposals)
		throws DataException
	{
		trace(2, "BEGIN QueryService.modifyConstraints");

		// A set, so a container hit by several proposals is rebuilt only once, after all its terms
		// are replaced.
		Set changedContainers = new HashSet();

		// Loop on the proposals and apply the modification:

		Iterator propositIt = proposals.iterator();

		while (propositIt.hasNext())
		{
			Proposal proposal = (Proposal) propositIt.next();
			applyProposal(proposal);
			changedContainers.add(proposal.getConstCont());
		}

		for (Iterator contIt = changedContainers.iterator(); contIt.hasNext();)
		{
			ConstraintContainer container = (ConstraintContainer) contIt.next();
			trace(1, "modifyConstraints(): original = " + container.getConstraint());
			// The new constraint keeps the name and operator. Its value comes from applying the
			// replacements to the container's current constraint.
			container.setConstraint(DataFactory.createConstraint(container.getName(), container
				.getOp(), container.constructValue()));
			trace(1, "modifyConstraints(): modified = " + container.getConstraint());
		}

		trace(2, "END QueryService.modifyConstraints");
	}

	public boolean isInteraction()
	{
		return interaction;
	}

	private List parseConstraint(Constraint constraint)
	{
		trace(2, "BEGIN QueryService.parserConstraint");

		List terms = QueryUtils.extractTerms(constraint);
		trace(2, "END QueryService.parserConstraint");

		return terms;
	}

	/**
	 * Replaces the term of the proposal's original expression in its constraint container.
	 */
	private void applyProposal(Proposal p)
	{
		trace(2, "BEGIN QueryService.buildValue");

		ConstraintContainer cc = p.getConstCont();

		cc.modifyTerm(p.getSolution(), p.getOrigExp().getPosition());
		trace(2, "END QueryService.buildValue");
	}

	/**
	 * Arguments of the previous getProposals call, compared through their first element.
	 */
	protected Object[] lastArgs;

	// Tracing is disabled.
	private void trace(int level, String str)
	{
	}
}
