/*
 * Supplies fixed product name, version and build strings, and holds one static client/server flag
 * shared by the whole process, which starts on the client side until setRunningOnServerSide is
 * called.
 */
package calrevik.util;

/**
 * Product identification and client/server side flag.
 */

public class GlobalConfig 
{
	private static boolean runningOnClientSide = true;
	private static String productBuild		   = "0003";

	public static String getProductName () 
	{ return "FS2"; }

	public static String getProductVersion () 
	{ return "6.7" + ".1000"; } 

	public static String getProductBuild () {
		return productBuild;
	}

	public static boolean isRunningOnClientSide()
	{
		return runningOnClientSide;
	}

	public static void setRunningOnServerSide()
	{
		runningOnClientSide = false;
	}

	public static void setRunningOnClientSide()
	{
		runningOnClientSide = true;
	}

	public static boolean isRunningOnNT(){
	    // Any os.name beginning with Windows counts, so "Windows 10" gives true; surrounding
	    // spaces are trimmed first.
	    String os = System.getProperty("os.name").trim();
	    if(os.startsWith("Windows"))
		return true;
	    else
		return false;
    }
}
