package calrevik.client;

/**
 * An action (start, stop, delete...) on a query, waiting in the Clerk queue.
 */
class QueuedAction
{
	private int action;
	private QueryControl query;

	QueuedAction(int action, QueryControl query)
	{
		this.action = action;
		this.query = query;
	}

	int getAction() { return action; }

	QueryControl getQuery() { return query; }
}
