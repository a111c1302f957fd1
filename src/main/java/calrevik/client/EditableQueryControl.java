package calrevik.client;

/**
 * A QueryControl whose query may be modified (constraints, domain, name...)
 * by the client that owns it.
 */
public interface EditableQueryControl extends QueryControl
{
}
