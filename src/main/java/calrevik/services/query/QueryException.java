/*
 * Checked exception carrying a message for query-service failures.
 */
package calrevik.services.query;

public class QueryException extends Exception
{

  public QueryException(String msg)
  {                              
	  super(msg);
  }
}
