package calrevik.jspapi.util;

/**
 * This abstract class is used by the TreeView to store informations inside
 * the TreeViewNode. The informations are used in order to display and
 * manipulate the nodes. It is made furthermore in order to permit user
 * to store sophisticated informations in each node.
 * 
 */
public abstract class Info
{
  /**
   * This method has to return a string which represents the title of the infos.
   */
  public abstract String getTitle();
}
