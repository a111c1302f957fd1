/*
 * Abstract cluster properties that ClusterBean reads from its tree nodes, mainly the phrases of
 * the selected cluster.
 */
package calrevik.jspapi.bean;

import java.util.Enumeration;

import calrevik.jspapi.util.Info;

/**
 * Properties of the clusters (abstract).
 */
public abstract class ClusterInfo extends Info
{
   @Override
   public abstract String getTitle();
   public abstract String getName();
   /**
    * ClusterBean returns this enumeration as-is for the selected cluster and for its parent.
    */
   public abstract Enumeration getPhrases();
}
