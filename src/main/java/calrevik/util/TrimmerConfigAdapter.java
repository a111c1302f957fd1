/*
 * Answers the configuration and logging calls of the serverapi interfaces by forwarding them to
 * this program's own sources. Property queries read the JVM system properties or PropsUtil, paths
 * come from static ConfigRoot fields, and the filter file comes from the owning Config. Every log
 * or error call passes straight to the static TrimmerLog or TrimmerErrors methods. getWDKLog
 * returns this same object, so one instance serves both interfaces.
 */
package calrevik.util;

import java.io.File;
import java.util.Properties;

import calrevik.adapter.serverapi.WDKConfig;
import calrevik.adapter.serverapi.WDKLog;
import calrevik.data.Query;
import calrevik.server.TrimmerErrors;
import calrevik.server.TrimmerLog;

/**
  Instances of this class are used by the serverapi package to get trimmer
  configuration informations.
*/
class TrimmerConfigAdapter implements WDKConfig, WDKLog
{
   /**
    * The owner is read only for its filtersFile field.
    */
   final Config owner;


   TrimmerConfigAdapter(Config owner)
   {
      super();
      this.owner = owner;
   }


   // WDKConfig interface**************************************************
   public boolean isTrue(String name)
   {
      return PropsUtil.isTrue(name);
   }

   public String getProperty(String name)
   {
      // Reads JVM system properties, not the owner's configuration; returns null when the property
      // is unset.
      return System.getProperty(name);
   }
      
   
   public String getProperty(String name, String deft)
   {
      return System.getProperty(name, deft);
   }


   public Properties getProperties()
   {
      return System.getProperties();
   }


   public String getRoot()
   {
      return ConfigRoot.root;
   }


   public String getWrappersPath()
   {
      return ConfigRoot.wrappersCanonicalPath;
   }

   public String getCustomLibPath()
   {
      // Built from a File, so the path is absolute but not necessarily canonical.
      return ConfigRoot.wrappersLibPath.getAbsolutePath();
   }

   public WDKLog getWDKLog()
   {
      return this;
   }

   public File getFilterConfig()
   {
      return owner.filtersFile;
   }

   public boolean shouldCheckLicense()
   {
      // Always false, so license checks are never requested through this adapter.
      return false;
   }


   // WDKLog interface*****************************************************
   public void errorMsg(String str)
   {
      TrimmerLog.errorMsg(str);
   }

   public void traceMsg(String str)
   {
      TrimmerLog.traceMsg(str);
   }

   public void stackTraceMsg(Throwable throwable)
   {
      TrimmerLog.dumpException(throwable);
   }


   public void wrapperErrorMsg(Query query, String msg, String nick)
   {
      TrimmerLog.wrapperErrorMsg(query, msg, nick);
   }

   public void wrapperTraceMsg(Query query, String msg, String nick)
   {
      TrimmerLog.wrapperTraceMsg(query, msg, nick);
   }

   public void wrapperStackTraceMsg(Query query, String msg, Throwable throwable)
   {
      TrimmerLog.wrapperStackTraceMsg(query, msg, throwable);
   }

   public void wrapperLoadMsg(String nick, String msg)
   {
      TrimmerLog.wrapperLoadMsg(nick, msg);
   }


   public void handleError(Error e)
   {
      TrimmerErrors.handleError(e);
   }
}
