package calrevik.jspapi.bean;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.jsp.PageContext;

import calrevik.client.QuerySetManager;
import calrevik.client.SelectionAttribute;
import calrevik.data.Constraint;
import calrevik.data.DataConstants;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.DataUtility;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.JSPApiSynchroException;
import calrevik.jspapi.util.HtmlUtil;

/**
 * The QueryConstraintsBean allows the user to modify a query set by changing the constraints and builds a search
 * expression based on the given attributes values.
 * <p>
 * Before submitting the query the user will ask for a search expression build from the constraints he previously added.
 * The bean builds the expression on demand and remembers it until the user change the constraints and ask for the
 * expression again.
 */
public class QueryConstraintsBean implements BeanLifeCycle {

	/**
	 * The expression as modified in the advanced tab. It's set when new values for the attributes are submitted or
	 * parsed out of a queryID. <strong> Don't use-it directly, use getExpression() instead, it has to be built because
	 * the user may have modified the attributes table </strong>
	 */
	private String advancedExpression = null;

	/** Remember if the search expression is currently stale */
	private boolean expressionStale = false;

	/** The list of constraints, used in the advanced view */
	private Vector constraints = null;

	/** The list of queryable attributes */
	private Vector queryableAttributes = null;

	/** The list of attributes returned by a query */
	private Vector resultAttributes = null;

	/** The currently selected attribute */
	private String selectedAttribute = null;

	/** Remember the constraint which makes the user's word invalid */
	private String invalidConstraint = null;

	/** In case the constraint is invalid, contains the attribute */
	private String invalidConstraintAttribute = null;

	/** In case the constraint is invalid, contains the operator */
	private String invalidConstraintOperator = null;

	/** In case the constraint is invalid, contains the value */
	private String invalidConstraintValue = null;

	/** Name of the full-text attribute */
	private static final String fulltextAttributeName = DataConstants.FULLTEXT_ATTR_NAME;

	/** Name under which the full-text attribute is always allowed */
	private static final String fulltextAttributeAlias = DataConstants.FULLTEXT_ATTR_NAME;

	/**
	 * the character used to separate the constraints in the full search term
	 */
	public static final String CONSTRAINT_SEPARATOR = "/";

	/**
	 * the character used to separate the different elements of a constraint
	 */
	public static final String CONSTRAINT_ELEMENT_SEPARATOR = ":";

	/**
	 * Setter for the 'advanced search box' field. This method verifies the validity of the Syntax and stores it locally.
	 * 
	 * @param expression
	 *            The new text in the 'advanced search box'
	 * @param context
	 *            The attributes of the current session
	 * @exception JSPApiException
	 *                The given search expression is not valid
	 */
	public void setAdvancedExpression(String expression, PageContext context) throws JSPApiException {
		// the expression was set programatically, don't build it again
		advancedExpression = expression;
		// The flag is cleared before parsing. If parseAdvancedExpression throws, the flag stays
		// false and getExpression returns the submitted text as typed instead of rebuilding it
		// from the constraint list.
		expressionStale = false;

		// Verifies the syntax of the given expression.
		parseAdvancedExpression(context);

		// As all the values entered may be translated the expression is
		// marked as stale to be regenerated later.
		expressionStale = true;
	}

	/**
	 * Getter that could be used to initialize objects using this bean
	 * 
	 * @return The 'advanced' expression currently in use
	 * @exception JSPApiException
	 *                Cannot load the localization bean from the pageContext
	 */
	public String getAdvancedExpression(PageContext context) throws JSPApiException {
		// This is never cached and always uses the full attr:op:value form, even for a single
		// full-text constraint.
		return buildExpression(context, false);
	}

	/**
	 * Getter that could be used by every view.
	 * 
	 * @return The search expression currently in use
	 * @exception JSPApiException
	 *                Cannot load the localization bean from the pageContext
	 */
	public String getExpression(PageContext context) throws JSPApiException {
		if (expressionStale) {
			// The rebuilt expression is cached until the next change sets the flag again.
			advancedExpression = buildExpression(context, true);
			expressionStale = false;
		}
		return advancedExpression;
	}

	/**
	 * Setter for the currently selected attribute in the 'form' view
	 * 
	 * @param newSelected
	 *            The currently selected attribute in the 'form' view
	 * @exception JSPApiException
	 *                The user tried to use an unknown attribute
	 */
	public void setSelectedAttribute(String newSelected) throws JSPApiException {
		// The empty vector name checks both lists, and the full-text attribute is always accepted.
		// A null name, or any other name while both lists are null, throws.
		if (!isAttributeAllowed(newSelected, ""))
			throw new JSPApiDataException("UnknownAttribute", "The end user tried to set an unknown attribute"
					+ " as the current selected attribute");

		selectedAttribute = newSelected;
	}

	/**
	 * Getter for the currently selected attribute in the 'form' view
	 * 
	 * @return The currently selected attribute
	 */
	public String getSelectedAttribute() {
		return selectedAttribute;
	}

	/**
	 * Set the attributes exposed to the end user.
	 * 
	 * @param newList
	 *            List of allowed attributes (comma delimited)
	 */
	public void setQueryableAttributesList(String newList) {
		// StringTokenizer skips empty tokens and does not trim, so "a,,b" gives "a" and "b", while
		// "a, b" gives "a" and " b".
		queryableAttributes = new Vector(5, 5);
		StringTokenizer strTok = new StringTokenizer(newList, ",");
		String currStr;
		while (strTok.hasMoreTokens()) {
			currStr = strTok.nextToken();
			queryableAttributes.add(currStr);
		}
	}

	/**
	 * Get list of possible attributes for constraints
	 * 
	 * @return List of possible attributes for constraints
	 */
	public Enumeration getQueryableAttributesList() {
		// initialize or the setter must run first, because after clean() this list is null.
		return queryableAttributes.elements();
	}

	/**
	 * Set the attributes returned by the query
	 * 
	 * @param newList
	 *            List of allowed attributes (comma delimited)
	 */
	public void setResultAttributesList(String newList) {
		resultAttributes = new Vector(5, 5);
		StringTokenizer strTok = new StringTokenizer(newList, ",");
		String currStr;
		while (strTok.hasMoreTokens()) {
			currStr = strTok.nextToken();
			resultAttributes.add(currStr);
		}
	}

	/**
	 * Get list of attributes that could be used to display the results of the query
	 * 
	 * @return List of attributess displayable in the result list
	 */
	public Enumeration getResultAttributesList() {
		return resultAttributes.elements();
	}

	/**
	 * Getter for attributes. Allows the user to know the value currently associated with the given attribute.
	 * <p>
	 * This only retrieves the known attributes for the set, not any attribute. Used for example to get the
	 * currentSelectedAttribute in the 'form' search method.
	 * 
	 * @param attribute
	 *            The name of the interesting attribute
	 * @return The value currently associated with the given attribute
	 */
	public String getAttributeValue(String attribute) {
		// Returns null when no constraint exists for the attribute.
		return getConstraintField(attribute, "value");
	}

	/**
	 * Getter for the operator associated with a given attribute.
	 * <p>
	 * This only retrieves the operator for known attributes, not for any attribute. For example, the
	 * currentSelectedAttribute in the 'form' search method.
	 * 
	 * @param attribute
	 *            The name of the interesting attribute
	 * @return The operator currently associated with the given attribute
	 */
	public String getAttributeOperator(String attribute) {
		return getConstraintField(attribute, "operator");
	}

	/**
	 * Getter for invalidConstraint.
	 * 
	 * @return The invalidConstraint (un-split)
	 */
	public String getInvalidConstraint() {
		return invalidConstraint;
	}

	/**
	 * Getter for invalidConstraintAttribute.
	 * 
	 * @return The invalidConstraintAttribute
	 */
	public String getInvalidConstraintAttribute() {
		return invalidConstraintAttribute;
	}

	/**
	 * Getter for invalidConstraintOperator.
	 * 
	 * @return The invalidConstraintOperator
	 */
	public String getInvalidConstraintOperator() {
		return invalidConstraintOperator;
	}

	/**
	 * Getter for invalidConstraintValue.
	 * 
	 * @return The invalidConstraintValue
	 */
	public String getInvalidConstraintValue() {
		return invalidConstraintValue;
	}

	/**
	 * Gets the query terms of the current query set.
	 * 
	 * @return The query terms (or substitute) of all the constraints associated with the query set
	 * 
	 */
	public String getQueryTerms() {
		// extract the query terms from all the constraints from the query set
		StringBuffer termsBuff = new StringBuffer();
		if (constraints != null) {
			// Terms are joined with single spaces, with no leading or trailing space.
			Iterator it = HtmlUtil.getQueryTerms(constraints.elements()).iterator();

			while (it.hasNext()) {
				if (termsBuff.length() > 0) {
					termsBuff.append(" ");
				}
				termsBuff.append(it.next());
			}
		}
		return termsBuff.toString();
	}

	/**
	 * Gets the query terms of the current query set.
	 * 
	 * @return The query terms (or substitute) of all the constraints associated with the query set
	 * 
	 */
	public String[] getQueryTermsArray() {
		// extract the query terms from all the constraints from the query set
		if (constraints != null) {
			// Returns null when there are no constraints, whereas getQueryTerms returns an empty
			// string.
			List terms = HtmlUtil.getQueryTerms(constraints.elements());
			String[] termsArray = new String[terms.size()];
			terms.toArray(termsArray);
			return termsArray;
		} else
			return null;
	}

	/**
	 * Loads the informations from the query set.
	 * 
	 * @param context
	 *            The context to analyze to retrieve the QuerySetManager
	 * @exception JSPApiException
	 *                Cannot retrieve the QuerySetManager from the session
	 */
	public void initialize(PageContext context) throws JSPApiException {
		// Clearing first drops invalid-constraint details left over from an earlier request.
		clean();

		// If a query is already present, loads all the information
		QuerySetManager querySetManager = JSPUtil.getQuerySetManager(context);
		// A query id of 0 means no current query, so the defaults below are used.
		if (querySetManager.getCurrentQueryId() != 0L) {
			// The attribute lists must be loaded before the constraints. storeConstraint checks
			// names against these lists, and a name missing from them is stored as a free
			// attribute with no duplicate check.
			loadAttributeLists(context);
			loadConstraintsFromQuerySet(context);
		} else {
			// Resets to the default values
			constraints = new Vector(3, 1);
			advancedExpression = "";
			queryableAttributes = new Vector(5, 5);
			resultAttributes = new Vector(5, 5);
			selectedAttribute = "";
		}
	}

	/**
	 * sets all member fields back to null
	 */
	public void clean() {
		constraints = null;
		advancedExpression = null;
		queryableAttributes = null;
		resultAttributes = null;

		selectedAttribute = null;

		invalidConstraint = null;
		invalidConstraintAttribute = null;
		invalidConstraintOperator = null;
		invalidConstraintValue = null;
	}

	/**
	 * Refine the current query by adding term on the constraint fullText with default "AND" operator before the term.
	 * 
	 * @param term
	 *            The new term to add to the initial query
	 * @exception JSPApiException
	 *                The constraint value could not be changed.
	 */
	public void refineQuery(String term) throws JSPApiException {
		// The spaces around AND are needed because the operator is concatenated directly between
		// the existing value and the new term.
		refineQuery(term, " AND ");
	}

	/**
	 * Refine the current query by adding term on the constraint fullText with the given operator before the term.
	 * 
	 * @param term
	 *            The new term to add to the initial query
	 * @param operator
	 *            The operator to use in the query
	 * @exception JSPApiException
	 *                The constraint value could not be changed.
	 */
	public void refineQuery(String term, String operator) throws JSPApiException {
		// A term containing a space is quoted, so red car becomes "red car".
		refineQuery(term, operator, term.indexOf(" ") >= 0);
	}

	/**
	 * Refine the current query by adding term on the constraint fullText with the given operator before the term.
	 * 
	 * @param term
	 *            The new term to add to the initial query
	 * @param operator
	 *            The operator to use in the query
	 * @param quoteNeeded
	 *            boolean indicating if the term must be put inside quotes
	 * @exception JSPApiException
	 *                The constraint value could not be changed.
	 */
	public void refineQuery(String term, String operator, boolean quoteNeeded) throws JSPApiException {
		final String termValue = getAttributeValue(fulltextAttributeName);
		Constraint tmpConstraint = null;
		String effectiveOperator = null;

		// lookup the term and check whether a component of it is already in the
		// search
		final String termToAdd = quoteNeeded ? '"' + term + '"' : term;
		try {
			// Constraint present ?
			if (termValue == null) {
				// ANDNOT needs an existing value to subtract from. Because the operator is trimmed
				// and compared without case, " andnot " is also rejected.
				if (operator.trim().equalsIgnoreCase("ANDNOT")) {
					throw new JSPApiDataException("InvalidANDNOTConnector", "Impossible to refine the with ["
							+ operator + "] because there is no constraint on [" + fulltextAttributeName + "].");
				}
				// no: simply create the constraint with a '=' by default
				tmpConstraint = DataFactory.createConstraint(fulltextAttributeName, 1, termToAdd);
			} else {
				// yes: add the term to the existing value

				// already exists? No: concatenate, yes: exception
				if (termToAdd.length() == 0 || Pattern.compile("(?U)(^|\\W)" + Pattern.quote(termToAdd) + "(\\W|$)").matcher(termValue).find()) {
					// The term counts as already present only as a whole word: it must sit at the
					// start or end of the value or next to a non-word character, and (?U) makes \W
					// follow Unicode rules. Pattern.quote keeps regex characters in the term
					// literal. For example, with the value "red cars", adding "car" is accepted
					// because "s" follows it, while adding "red" is rejected. An empty term is
					// always rejected.
					throw new JSPApiDataException("ExistingConstraintTerm", "Impossible to refine the with ["
							+ termToAdd + "] because it is already present in [" + fulltextAttributeName
							+ "] constraint.");
				}

				// valid operator
				effectiveOperator = getAttributeOperator(fulltextAttributeName);
				// Operator 1 ('=') is used when the existing constraint reports no operator name.
				if (effectiveOperator == null) {
					// default to searching using only the exact operator
					tmpConstraint = DataFactory.createConstraint(fulltextAttributeName, 1,
							termValue + operator + termToAdd);
				} else {
					tmpConstraint = DataFactory.createConstraint(fulltextAttributeName, effectiveOperator, termValue
							+ operator + termToAdd);
				}
			}
		} catch (DataException e) {
			// This should not happen: the constraints are already correct and
			// the user's word is part of them
			// or is inside quotes.
			invalidConstraint = term;
			// invalidConstraint keeps the raw term, while invalidConstraintValue keeps the
			// possibly quoted one.
			invalidConstraintAttribute = fulltextAttributeName;
			if (effectiveOperator == null) {
				invalidConstraintOperator = DataUtility.getOpName(1);
			} else {
				invalidConstraintOperator = effectiveOperator;
			}
			invalidConstraintValue = termToAdd;

			throw new JSPApiDataException("InvalidConstraintSyntax",
					"Impossible to refine the constraints [" + termValue + "] with [" + term
							+ "] in QueryConstraintsBean", e);
		}

		// Store the new constraint, replacing an existing full-text constraint
		storeConstraint(tmpConstraint, true, false);

		// the query needs to be refreshed
		expressionStale = true;
	}

	/**
	 * Add or build a constraint to the set of constraints. If the chosen attribute is already present in the list, then
	 * simply replace the old element. If it's a new attribute, add a new constraint to the set.
	 * 
	 * @param attribute
	 *            The attribute to be searched
	 * @param operator
	 *            The constraint's operator
	 * @param value
	 *            The value to search for
	 * @exception JSPApiException
	 *                The chosen attribute is unknown
	 */
	public void addConstraint(String attribute, String operator, String value) throws JSPApiException {
		// The value is quoted before building so that separators typed inside it survive the round
		// trip through the advanced expression. overWrite is true, so an existing constraint on
		// the same attribute is replaced rather than rejected.
		storeConstraint(buildConstraint(attribute, operator, quoteSearchTerms(value)), true, false);

		// Marks the expression as modified
		expressionStale = true;

		// The selected attribute no more needed in the 'form' view.
		selectedAttribute = null;
	}

	/**
	 * Removes a constraint from the list.
	 * 
	 * @param attribute
	 *            The constraint to be removed from the current set
	 * @exception JSPApiException
	 *                The chosen attribute is unknown
	 */
	public void removeConstraint(String attribute) throws JSPApiException {
		if (attribute == null) {
			throw new JSPApiDataException("EmptyAttribute",
					"The end user tried to remove a constraint but did not specify the attribute");
		}

		if (constraints == null) {
			throw new JSPApiDataException("UnknownConstraint",
					"The end-user tried to remove a constraint but the internal list is null.");
		}

		// Only the first constraint with that name is removed.
		for (int i = 0; i < constraints.size(); i++) {
			if (attribute.equals(((Constraint) constraints.elementAt(i)).getName())) {
				constraints.removeElementAt(i);
				expressionStale = true;
				return;
			}
		}

		throw new JSPApiDataException("UnknownConstraint", "The end-user tried to remove the unknown constraint ["
				+ attribute + "]");
	}

	/**
	 * Stores the changes in the query set according to the previously checked data. This method throws an exception in
	 * case of mismatch on the queryID to ensure the coherence between the varaibles before modifying the query set.
	 * 
	 * @param context
	 *            The JSP page context
	 * @param qid
	 *            The query ID to load before performing the store
	 * @exception JSPApiException
	 *                The QueryID is incoherent with the current query set
	 */
	public void storeData(PageContext context, String qid) throws JSPApiException {
		// Ensures the query set has not changed since the last loading
		if (!JSPUtil.isCurrentQueryId(context, qid)) {
			// The query id is checked before anything else, so a stale page never reaches the
			// manager.
			throw new JSPApiSynchroException("InternalErrorView",
					"The end user asked for data storing while being in an incoherent state.");
		}

		// Check that at least one constraint is queryable.
		if (!hasQueryableConstraint()) {
			throw new JSPApiDataException("NoQueryableConstraint",
					"The end user did not specified any constraint on a queryable attribute.");
		}

		// Notify the querySetManager
		try {
			// The manager's constraint list is replaced as a whole, not merged. Any failure here
			// is passed through analyzeException.
			QuerySetManager querySetManager = JSPUtil.getQuerySetManager(context);
			// Reset the constraints vector of the QuerySetManager
			querySetManager.clearConstraints();
			// Add the constraints
			querySetManager.addConstraints(constraints.elements());
		} catch (Exception e) {
			throw JSPUtil.analyzeException(e, "InternalError", "Unable to store the constraint list in the query");
		}
	}

	/**
	 * Generate a string containing the search expression.
	 * 
	 * @param context
	 *            The page context
	 * @param simpleValue
	 *            if true, the search expression may be simple (only the value),
	 * @return The search expression set matching the current constraints.
	 * @exception JSPApiException
	 *                Cannot load the localization bean from the pageContext
	 */
	private String buildExpression(PageContext context, boolean simpleValue) throws JSPApiException {

		// With no constraint list the expression is empty, and the localization bean is not
		// needed.
		if (constraints == null) {
			return "";
		}

		// the bean that will allow to have translated terms
		LocalizationBean beanLocalization = (LocalizationBean) context.getAttribute("localizationBean",
				PageContext.SESSION_SCOPE);

		if (beanLocalization == null) {
			throw new JSPApiInternalException("InternalError",
					"Failed to retreive the localizationBean from the pageContext");
		}

		// if possible, builds a simple expression
		if (simpleValue && constraints.size() == 1) {
			// A single full-text constraint using operator 1 ('=') is returned as its bare value,
			// without attribute name or separators. parseConstraint reads a one-element string
			// back as the same full-text constraint.
			Constraint tmpFulltext = (Constraint) constraints.elementAt(0);
			if (fulltextAttributeName.equals(tmpFulltext.getName())
					&& 1 == tmpFulltext.getOp()) {
				return tmpFulltext.getValue();
			}
		}

		// Search the expression among all the constraints
		StringBuffer resultExpression = new StringBuffer();

		for (int i = 0; i < constraints.size(); i++) {
			if (i > 0) {
				// Constraints are joined with " / ", giving "attr:value" when the operator is '='
				// and "attr:op:value" otherwise. Attribute and operator names are the translated
				// ones.
				resultExpression.append(" ").append(CONSTRAINT_SEPARATOR).append(" ");
			}

			Constraint simpleConstraint = ((Constraint) constraints.elementAt(i));

			// Add the translated attribute name
			resultExpression.append(beanLocalization.getTranslation("attribute", simpleConstraint.getName()));

			// Add the operator if different from '='
			if (simpleConstraint.getOp() != 1) {

				resultExpression.append(CONSTRAINT_ELEMENT_SEPARATOR);
				// get and then translate the operator
				resultExpression.append(beanLocalization.getTranslation("operator", simpleConstraint.getOpName())
						.toLowerCase());
			}
			// Add the value
			resultExpression.append(CONSTRAINT_ELEMENT_SEPARATOR);
			// The value is appended as stored. Values that came through quoteSearchTerms keep
			// separators inside quotes, so they can be parsed back.
			resultExpression.append(simpleConstraint.getValue());
		}

		return resultExpression.toString();
	}

	/**
	 * Scans the advanced expression and stores the constraints it contains in the internal list.
	 * 
	 * @param context
	 *            The page context
	 * @exception JSPApiException
	 *                The advanced expression is not valid
	 */
	private void parseAdvancedExpression(PageContext context) throws JSPApiException {
		// checks if advanced expression is present
		if (advancedExpression == null) {
			throw new JSPApiDataException("EmptyAdvancedExpression", "Error: try to parse a null or empty constraint.");
		}

		// Reset old constraints
		constraints = new Vector(3, 1);

		StringTokenizer constraintTokenizer = new StringTokenizer(advancedExpression, CONSTRAINT_SEPARATOR);
		String nextConstraintString = null;
		boolean startQuoteFound = false;

		while (constraintTokenizer.hasMoreTokens()) {
			// Build the Constraint string keeping into account a quotation mark
			String tmpCompoundConst = constraintTokenizer.nextToken();
			// A constraint separator inside an open quote does not end the constraint, so the
			// pieces are joined back together. For example, 'title:"a/b" / x' splits into
			// 'title:"a', 'b" ' and ' x', and the first two are rejoined as 'title:"a/b" '.
			if (startQuoteFound) {
				nextConstraintString = nextConstraintString + CONSTRAINT_SEPARATOR + tmpCompoundConst;
			} else {
				nextConstraintString = tmpCompoundConst;
			}

			// check if the closing quotation mark is present
			startQuoteFound = hasUnbalancedQuote(nextConstraintString, '\"');

			// if it is closed, parse this constraint
			if (startQuoteFound == false) {
				Constraint constraintBuilt = parseConstraint(nextConstraintString, context);

				// overWrite is false here, so naming the same allowed attribute twice in one
				// expression throws AttributeAddTwice.
				storeConstraint(constraintBuilt, false, false);
			}// only if we have all the quoted stuff we can parse
		}
		// a last constraint whose quotation mark is never closed is parsed too: its syntax error is reported
		if (startQuoteFound) {
			storeConstraint(parseConstraint(nextConstraintString, context), false, false);
		}
	}

	/**
	 * Parses one element of the advanced expression.
	 * 
	 * @param constraintString
	 *            The string to parse
	 * @param context
	 *            The context in which the query is executed
	 * @return A created constraint containing the parsed string
	 * @exception JSPApiException
	 *                The given constraint String is not valid
	 */
	private Constraint parseConstraint(String constraintString, PageContext context) throws JSPApiException {
		// Quoted values may contain the element separator, so pieces are rejoined while a quote is
		// open. For example, 'title:"a:b"' splits into 'title', '"a' and 'b"', which become
		// 'title' and '"a:b"', giving two elements.
		StringTokenizer constraintTokenizer = new StringTokenizer(constraintString, CONSTRAINT_ELEMENT_SEPARATOR);

		// Keep the string in a vector, in order to rebuild quoted elements that contain the separator
		Vector constraintElements = new Vector(3);
		int nbElem = 0;
		boolean startQuoteFound = false;
		while (constraintTokenizer.hasMoreTokens()) {
			// Build the element string keeping into account a quotation mark
			String tmpCompoundElement = constraintTokenizer.nextToken();
			if (startQuoteFound) {
				// The last element is removed, extended and re-added, then counted again at the
				// bottom of the loop, so nbElem ends up unchanged for a rejoined piece.
				nbElem--;
				tmpCompoundElement = constraintElements.remove(nbElem) + CONSTRAINT_ELEMENT_SEPARATOR
						+ tmpCompoundElement;
			}
			constraintElements.add(tmpCompoundElement);
			startQuoteFound = hasUnbalancedQuote(tmpCompoundElement, '\"');
			nbElem++;
		}

		// Parse the elements
		String solValue = null;
		// When only a value is given, the full-text attribute is the default.
		String resAttribute = fulltextAttributeName;
		String solOperator = null; // if null default to the exact operator

		LocalizationBean beanLocalization = (LocalizationBean) context.getAttribute("localizationBean",
				PageContext.SESSION_SCOPE);

		if (beanLocalization == null) {
			throw new JSPApiInternalException("InternalError",
					"Failed to retreive the localizationBean from the pageContext");
		}

		// One element is a bare full-text value, two are attribute:value, and three are
		// attribute:operator:value. Anything else is a syntax error, for example "a:b:c:d" with
		// four elements.
		if (nbElem == 1) {
			// a context search expression
			solValue = ((String) constraintElements.elementAt(0)).trim();
		} else if (nbElem == 2) {
			// no operator, default to '='
			resAttribute = beanLocalization.getInternalName("attribute",
					((String) constraintElements.elementAt(0)).trim());
			solValue = ((String) constraintElements.elementAt(1)).trim();
		} else if (nbElem == 3) {
			// get the translated attribute name
			resAttribute = beanLocalization.getInternalName("attribute",
					((String) constraintElements.elementAt(0)).trim());
			// The operator is upper-cased before lookup, while buildExpression writes it
			// lower-cased. The round trip depends on the translation lookup accepting the
			// upper-case form.
			solOperator = beanLocalization.getInternalName("operator",
					((String) constraintElements.elementAt(1)).trim().toUpperCase());
			solValue = ((String) constraintElements.elementAt(2)).trim();
		} else {
			// Throws an exception. Unable to parse
			throw new JSPApiDataException("InvalidConstraintSyntax", "Error while parsing the constraint ["
					+ constraintString + "]. 0 < nbElem <= 3");
		}

		return buildConstraint(resAttribute, solOperator, solValue);
	}

	/**
	 * Creates a new constraint with the given information
	 * 
	 * @param attribute
	 *            The internal name of the attribute
	 * @param operator
	 *            The name of the operator to be applied
	 * @param value
	 *            The value to be searched
	 * @return The created constraint
	 * @exception JSPApiException
	 *                the building of the constraint failed due to a data syntax error.
	 * @see DataUtility
	 */
	private Constraint buildConstraint(String attribute, String operator, String value) throws JSPApiException {
		Constraint tmpCons = null;

		try {
			// A null operator means operator 1 ('='), the default for attribute:value and
			// bare-value constraints.
			if (operator != null)
				tmpCons = DataFactory.createConstraint(attribute, operator, value);
			else
				tmpCons = DataFactory.createConstraint(attribute, 1, value);
		} catch (DataException e) {
			// save details in order to loop it back to the user (keep the
			// string, the user like to fix
			// things himself)
			invalidConstraint = attribute + CONSTRAINT_ELEMENT_SEPARATOR + operator + CONSTRAINT_ELEMENT_SEPARATOR
					+ value;
			this.invalidConstraintAttribute = attribute;
			this.invalidConstraintOperator = operator;
			// When no operator was given, the name of operator 1 is reported, since that is the
			// operator the constraint was built with.
			if (operator == null) {
				this.invalidConstraintOperator = DataUtility.getOpName(1);
			} else {
				this.invalidConstraintOperator = operator;
			}
			this.invalidConstraintValue = value;
			throw new JSPApiDataException("InvalidConstraintSyntax", "Error while building the constraint for ["
					+ invalidConstraint + "].", e);
		}
		return tmpCons;
	}

	/**
	 * Quotes the unquoted search terms that contain a constraint separator character
	 * 
	 * @param terms
	 *            the search terms that are entered by the user
	 */
	private String quoteSearchTerms(String terms) {
		StringBuffer quotedSearchTerms = new StringBuffer();
		// With returnDelims set to true, spaces and quotes come back as their own tokens, which
		// lets the loop track quote state. For example, 'a:b "c:d" e' becomes '"a:b" "c:d" e'.
		// Only the unquoted token containing a separator gets quoted.
		StringTokenizer st = new StringTokenizer(terms, " \"", true);
		boolean insideQuotes = false;
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			boolean isQuote = "\"".equals(tok);
			boolean isSpace = " ".equals(tok);
			boolean isTerm = (tok.indexOf(":") < 0 && tok.indexOf(CONSTRAINT_SEPARATOR) < 0);
			if (!isQuote && !isSpace && !insideQuotes && !isTerm) {
				quotedSearchTerms.append("\"");
				quotedSearchTerms.append(tok);
				quotedSearchTerms.append("\"");
			} else {
				quotedSearchTerms.append(tok);
				// This toggles insideQuotes on each quote token, which amounts to insideQuotes XOR
				// isQuote.
				insideQuotes = (insideQuotes && !isQuote) || (isQuote && !insideQuotes);
			}
		}
		return quotedSearchTerms.toString();
	}

	/**
	 * Stores the constraint in the internal vector constraints
	 * 
	 * @param constraint
	 *            The constraint to store at the right index in the constraints vector
	 * @param overWrite
	 *            If the attribute already exists then over write the previous value
	 * @param isFreeAttribute
	 *            is the attribute in the list of free attributes
	 * @exception JSPApiException
	 *                The attribute is already added or unknown
	 */
	private void storeConstraint(Constraint constraint, boolean overWrite, boolean isFreeAttribute)
			throws JSPApiException {
		/* Keep the new constraint */
		if (constraints == null) {
			// The list is created on first use, so storing works even after clean().
			constraints = new Vector(3, 1);
		}

		String attribute = constraint.getName();

		// Allowed attributes keep at most one constraint each: the new one either replaces the old
		// one or is rejected. Attributes outside both lists are appended without a duplicate check
		// when isFreeAttribute is true, and throw otherwise.
		if (isAttributeAllowed(attribute, "") != false) {
			// Overwrite only if the overWrite flag is true
			for (int i = 0; i < constraints.size(); i++) {
				if (attribute.equals(((Constraint) constraints.elementAt(i)).getName())) {
					if (overWrite) {
						// The replacement keeps the old position, so the order in the built
						// expression does not change.
						constraints.setElementAt(constraint, i);
						return;
					} else {
						// In this case only the attribute name is kept as the invalid constraint.
						invalidConstraint = attribute;
						invalidConstraintAttribute = constraint.getName();
						invalidConstraintOperator = constraint.getOpName();
						invalidConstraintValue = constraint.getValue();

						throw new JSPApiDataException("AttributeAddTwice", "Attribute [" + attribute
								+ "] is already present in the constraints.");
					}
				}
			}
		} else if (isFreeAttribute == false) {
			invalidConstraint = attribute;
			invalidConstraintAttribute = constraint.getName();
			invalidConstraintOperator = constraint.getOpName();
			invalidConstraintValue = constraint.getValue();
			throw new JSPApiDataException("UndefinedAttribute", "Attribute [" + attribute
					+ "], chosen by the user, is not available in the selected domain.\n"
					+ "Warning: Free-attributes are deprecated. If the attribute is one of them, "
					+ "please update your backend configuration to explicitly list supported attributes");
		}

		// Add the new constraint
		constraints.add(constraint);
	}

	/**
	 * The interesting case is when we have something like: xxxx"yyy sss"zz then "yyy sss" is parsed but the quote after
	 * zz is tested by this algorithm
	 * 
	 * @param arg
	 *            the string to look into
	 * @param quoteChar
	 *            the character to look for
	 * @return boolean true if there's no pairing of the quote character in the string, false in any other situation,
	 *         that is: either there's not quote character inside or there is a pairing of the quote character
	 */
	private boolean hasUnbalancedQuote(String arg, char quoteChar) {
		// Loop over the string to see if an odd number of quote char has been
		// used
		boolean unbalanced = false;
		// Only the parity of the quote count matters, and no escaping is recognised. For example,
		// 'a"b"c"' has three quotes and is therefore unbalanced.
		for (int i = 0; i < arg.length(); i++) {
			if (quoteChar == arg.charAt(i)) {
				unbalanced = !unbalanced;
			}
		}
		return unbalanced;
	}

	/**
	 * Move the constraints from the query envelope to the internal data structures. Note that the query set is not
	 * modified, only the internal variables are updated.
	 * 
	 * @param context
	 *            The PageContext to analyze
	 */
	private void loadConstraintsFromQuerySet(PageContext context) throws JSPApiException {
		QuerySetManager querySetManager = JSPUtil.getQuerySetManager(context);

		// create a vector to store the constraints
		constraints = new Vector(3, 1);

		// Stores each of the constraints that are present in the query set
		Enumeration enumeration = querySetManager.getConstraints();
		while (enumeration.hasMoreElements()) {
			Constraint tmpConstraint = (Constraint) enumeration.nextElement();
			// isFreeAttribute is true, so constraints on attributes outside both lists are still
			// loaded. An allowed attribute that appears twice throws.
			storeConstraint(tmpConstraint, false, true);
		}

		// Marks the advanced expression as stale
		expressionStale = true;
	}

	/**
	 * Gets the list of queryable and result attributes from the <code>QuerySetManager</code> and stores them in the
	 * <code>Vectors</code>.
	 * 
	 * @param context
	 *            The PageContext to analyze
	 */
	private void loadAttributeLists(PageContext context) throws JSPApiException {
		QuerySetManager querySetManager = JSPUtil.getQuerySetManager(context);

		/* Store the queryable attributes */
		queryableAttributes = new Vector(5, 5);
		resultAttributes = new Vector(5, 5);

		Enumeration enumeration = querySetManager.getSelectionAttributes(false, true, false, false);
		while (enumeration.hasMoreElements()) {
			SelectionAttribute selAtt = (SelectionAttribute) enumeration.nextElement();
			queryableAttributes.add(selAtt.getName());
		}

		/* Store the result attributes that are not queryable */
		enumeration = querySetManager.getSelectionAttributes(false, false, true, false);
		while (enumeration.hasMoreElements()) {
			SelectionAttribute selAtt = (SelectionAttribute) enumeration.nextElement();
			// Result attributes that are also queryable are skipped, so each name appears in only
			// one of the two lists. This relies on queryableAttributes being filled first.
			if ((isAttributeAllowed(selAtt.getName(), "Query")) == false) {
				resultAttributes.add(selAtt.getName());
			}
		}
	}

	/**
	 * Retrieves the information from the current constraints for a given attribute. Only remembers the constraints for
	 * known attributes and not any attribute.
	 * <p>
	 * Used by the getAttributeValue() and getAttributeOperator() methods.
	 * 
	 * @param attribute
	 *            The attribute searched for
	 * @param fieldName
	 *            The searched piece of information. Only "value" or "operator" accepted, any other value is considered
	 *            as operator
	 * @return The operator or the value corresponding to the given word
	 */
	private String getConstraintField(String attribute, String fieldName) {
		String ret = null;
		Constraint foundConstraint = findConstraint(attribute);
		if (foundConstraint != null) {
			// Any fieldName other than "value" returns the operator name.
			if ("value".equals(fieldName)) {
				ret = foundConstraint.getValue();
			} else {
				// default == operator
				ret = foundConstraint.getOpName();
			}
		}
		return ret;
	}

	/**
	 * Looks if at least one of the specified constraints is queryable for this query set.
	 * 
	 * @return boolean <code>true</code> if at least one attribute is queryable
	 */
	private boolean hasQueryableConstraint() {
		if (constraints == null)
			return false;
		/*
		 * The constraints need to be checked with the content of the queryableAttributes vector.
		 */
		for (int i = 0; i < constraints.size(); i++) {
			// The full-text attribute also counts as queryable here, because isAttributeAllowed
			// accepts it for any vector name.
			if (isAttributeAllowed(((Constraint) constraints.elementAt(i)).getName(), "Query")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds a constraint in the vector constraints that matches the given attribute if any
	 * 
	 * @param attribute
	 *            The attribute searched for
	 * @return The constraint whose name is equals to the given String or <code>null</code> if not found
	 */
	private Constraint findConstraint(String attribute) {
		// Avoid looping to exit right away..
		if (constraints == null || attribute == null)
			return null;

		// Watch at all constraints if the name of the current given attribute
		// is found
		for (int i = 0; i < constraints.size(); i++) {
			if (attribute.equals(((Constraint) constraints.elementAt(i)).getName())) {
				return (Constraint) constraints.elementAt(i);
			}
		}
		return null;

	}

	/**
	 * Finds a given attribute in one the three vector queryableAttributes, resultAttributes or both (if vector name is
	 * not given).
	 * 
	 * @param attribute
	 *            The attribute searched for
	 * @param vector
	 *            The name of the vector to look through (one of Query, Result or may be something else to check in both)
	 * @return boolean <code>true</code> if the attribute is found in one of the vector specified
	 */
	private boolean isAttributeAllowed(String attribute, String vector) {

		/**
		 * Special case of the full-text attribute
		 */
		if (fulltextAttributeAlias.equals(attribute)) {
			// This check runs before any list lookup, so the full-text attribute is allowed even
			// when both lists are null and whatever vector name is passed. As a result, a lone
			// full-text constraint satisfies hasQueryableConstraint.
			return true;
		}

		// avoid the null pointer exception if no vector specified
		if (vector == null || vector.length() == 0) {
			// A null or empty vector name accepts a match in either list, and a null list counts
			// as empty.
			return ((queryableAttributes != null && queryableAttributes.contains(attribute)) || (resultAttributes != null && resultAttributes
					.contains(attribute)));
		} else if ("Query".equals(vector)) {
			return (queryableAttributes != null && queryableAttributes.contains(attribute));
		} else if ("Result".equals(vector)) {
			return (resultAttributes != null && resultAttributes.contains(attribute));
		} else {
			// Vector specified is unknown
			return false;
		}
	}
}
