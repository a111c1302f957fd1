package calrevik.data;

/**
 * A domain whose sub-domains can be changed until it is made unmodifiable.
 */
public interface EditableDomain extends Domain
{
    public void addSubDomainAt(Domain subd, int position)
            throws DataException;

    public void removeSubDomain(Domain subd)
            throws DataException;

    public boolean includesBackend(Domain d);

    public boolean isEmpty();

    public void makeUnmodifiable();

    public DomainConfig getDomainConfig();
}
