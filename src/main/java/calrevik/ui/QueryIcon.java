package calrevik.ui;

import java.io.DataOutputStream;
import java.io.IOException;

import calrevik.client.QueryControlImpl;

/**
 * The graphical marker of a query.
 */
public interface QueryIcon
{
	/** Attaches the icon to its query. */
	public void setControlPeer(QueryControlImpl query);

	/** Redraws the icon. */
	public void redraw();

	/** Removes the icon. */
	public void delete();

	/** @return true if the icon changed since it was last saved */
	public boolean hasChangedSinceSaving();

	/** Writes the icon, saved with its query. */
	public void writeObject(DataOutputStream output) throws IOException;
}
