package calrevik.data;

/**
 * A query whose constraints and domain can be changed.
 */
public interface EditableQuery extends Query
{
    /**
     * Adds a constraint, replacing the constraint on the same attribute if any.
     */
    public void addConstraint(Constraint constraint)
            throws DataException;

    public void setDomain(Domain domain);
}
