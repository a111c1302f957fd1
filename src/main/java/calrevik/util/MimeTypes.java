/*
 * Maps lower-case file extensions to MIME types in one static table shared by the whole JVM. The
 * table starts empty and is filled only by initMimeTypes, so lookups before that call find
 * nothing; calling it again just rewrites the same pairs. getMimeTypes hands out the live map, so
 * changes made through it affect every caller, and findExtension searches the same map in reverse.
 */
package calrevik.util;

import java.util.HashMap;
import java.util.Iterator;

public class MimeTypes {

  /**
   * Keys are extensions without the dot and are matched case-sensitively. The initial capacity of
   * 10 only sizes the first allocation; the map grows as entries are added.
   */
  private static HashMap<String, String> MIME_TYPES = new HashMap<String, String>(10);

  /**
   * Returns the map itself, not a copy.
   */
  public static HashMap<String, String> getMimeTypes() {
    return MIME_TYPES;
  }

	/**
	 * A later put for an existing key overwrites it, so each extension has exactly one type, while
	 * one type may serve several extensions.
	 */
	public static void initMimeTypes() {
    MIME_TYPES.put("cgi", "application/cgi");
    MIME_TYPES.put("fdf", "application/fdf");
    MIME_TYPES.put("spl", "application/futuresplash");
    MIME_TYPES.put("ai", "application/illustrator");
    MIME_TYPES.put("msg", "application/msoutlook");
    // Four extensions share this type, so findExtension cannot tell which of them a file had.
    MIME_TYPES.put("doc", "application/msword");
    MIME_TYPES.put("dot", "application/msword");
    MIME_TYPES.put("rtf", "application/msword");
    MIME_TYPES.put("wps", "application/msword");
    // MS OXML
    MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    MIME_TYPES.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    // These have no specific type and fall back to the generic binary one.
    MIME_TYPES.put("hhf", "application/octet-stream");
    MIME_TYPES.put("rls", "application/octet-stream");
    MIME_TYPES.put("rlx", "application/octet-stream");
    MIME_TYPES.put("pdf", "application/pdf");
    MIME_TYPES.put("psd", "application/photoshop");
    MIME_TYPES.put("ps", "application/postscript");
    MIME_TYPES.put("bk", "application/vnd.framemaker");
    MIME_TYPES.put("fm", "application/vnd.framemaker");
    MIME_TYPES.put("wk4", "application/vnd.lotus-1-2-3");
    MIME_TYPES.put("pre", "application/vnd.lotus-freelance");
    MIME_TYPES.put("scm", "application/vnd.lotus-screencam");
    MIME_TYPES.put("mif", "application/vnd.mif");
    MIME_TYPES.put("xls", "application/vnd.ms-excel");
    MIME_TYPES.put("xlw", "application/vnd.ms-excel");
    MIME_TYPES.put("xlt", "application/vnd.ms-excel");
    MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
    MIME_TYPES.put("pot", "application/vnd.ms-powerpoint");
    MIME_TYPES.put("mpp", "application/vnd.ms-project");
    MIME_TYPES.put("vsd", "application/vnd.visio");
    MIME_TYPES.put("dec", "application/x-epic-dec");
    MIME_TYPES.put("pro", "application/x-epic-pro");
    MIME_TYPES.put("ptd", "application/x-epic-ptd");
    MIME_TYPES.put("fla", "application/x-flash");
    MIME_TYPES.put("sgi", "application/x-inventor");
    MIME_TYPES.put("jsp", "application/x-javascript");
    MIME_TYPES.put("bin", "application/x-macbinary");
    MIME_TYPES.put("dgn", "application/x-microstationdgn");
    MIME_TYPES.put("swf", "application/x-shockwave-flash");
    MIME_TYPES.put("zip", "application/x-zip-compressed");
    // From here the entries are grouped by the top-level part of the type: audio, image, then the
    // rest.
    MIME_TYPES.put("au", "audio/basic");
    MIME_TYPES.put("m4a", "audio/mp4");
    MIME_TYPES.put("ra", "audio/vnd.rn-realaudio");
    MIME_TYPES.put("rm", "audio/vnd.rn-realmedia");
    MIME_TYPES.put("rnx", "audio/vnd.rn-realplayer");
    MIME_TYPES.put("rv", "audio/vnd.rn-realvideo");
    MIME_TYPES.put("wav", "audio/wav");
    MIME_TYPES.put("aiff", "audio/x-aiff");
    MIME_TYPES.put("aifc", "audio/x-aiff");
    MIME_TYPES.put("mod", "audio/x-mod");
    MIME_TYPES.put("mp3", "audio/x-mpeg");
    MIME_TYPES.put("wax", "audio/x-ms-wma");
    MIME_TYPES.put("wma", "audio/x-ms-wma");
    MIME_TYPES.put("ram", "audio/x-pn-realaudio");
    MIME_TYPES.put("rmm", "audio/x-pn-realaudio");
    MIME_TYPES.put("bmp", "image/bmp");
    MIME_TYPES.put("cgm", "image/cgm");
    MIME_TYPES.put("gif", "image/gif");
    MIME_TYPES.put("jpg", "image/jpeg");
    MIME_TYPES.put("png", "image/png");
    MIME_TYPES.put("svg", "image/svg+xml");
    MIME_TYPES.put("tif", "image/tiff");
    MIME_TYPES.put("pcd", "image/x-pcd");
    MIME_TYPES.put("tga", "image/x-targa");
    MIME_TYPES.put("xbm", "image/xbm");
    // Both Java binaries share one value, so a reverse lookup returns either key.
    MIME_TYPES.put("class", "java/*");
    MIME_TYPES.put("jar", "java/*");
    MIME_TYPES.put("wrl", "model/vrml");
    MIME_TYPES.put("mht", "multipart/related");
    MIME_TYPES.put("asp", "text/asp");
    MIME_TYPES.put("css", "text/css");
    MIME_TYPES.put("dtd", "text/dtd");
    MIME_TYPES.put("hdml", "text/hdml");
    MIME_TYPES.put("htm", "text/html");
    MIME_TYPES.put("html", "text/html");
    MIME_TYPES.put("java", "text/java");
    MIME_TYPES.put("jhtml", "text/jhtml");
    MIME_TYPES.put("js", "text/js");
    MIME_TYPES.put("php", "text/php");
    MIME_TYPES.put("php3", "text/php3");
    MIME_TYPES.put("phtml", "text/phtml");
    MIME_TYPES.put("atd", "text/plain");
    MIME_TYPES.put("att", "text/plain");
    MIME_TYPES.put("soc", "text/plain");
    MIME_TYPES.put("txt", "text/plain");
    MIME_TYPES.put("sgm", "text/sgml");
    MIME_TYPES.put("shtml", "text/shtml");
    MIME_TYPES.put("spml", "text/spml");
    MIME_TYPES.put("stm", "text/stm");
    MIME_TYPES.put("wsdl", "text/wsdl");
    // Six extensions map to text/xml; which one findExtension returns depends on hash order.
    MIME_TYPES.put("ctm", "text/xml");
    MIME_TYPES.put("ent", "text/xml");
    MIME_TYPES.put("mcr", "text/xml");
    MIME_TYPES.put("pen", "text/xml");
    MIME_TYPES.put("tbr", "text/xml");
    MIME_TYPES.put("xml", "text/xml");
    MIME_TYPES.put("xsd", "text/xsd");
    MIME_TYPES.put("xsl", "text/xsl");
    MIME_TYPES.put("mp4", "video/mp4");
    MIME_TYPES.put("mov", "video/quicktime");
    MIME_TYPES.put("mpg", "video/x-mpeg");
    MIME_TYPES.put("mpg2", "video/x-mpeg2");
    MIME_TYPES.put("asf", "video/x-ms-asf");
    MIME_TYPES.put("asx", "video/x-ms-asx");
    MIME_TYPES.put("wmv", "video/x-ms-wmv");
    MIME_TYPES.put("wvx", "video/x-ms-wmv");
	}

  /**
   * Does a reverse lookup by scanning every entry and comparing exact strings. It returns null
   * when no extension matches, including for a null argument. When several extensions share the
   * type, the first one met in HashMap iteration order wins, and that order is not tied to
   * insertion, e.g. text/html may give htm or html.
   */
  public static String findExtension(String mimeType) {
    String result = null;
    Iterator iterator = MIME_TYPES.keySet().iterator();
    String extension = null;
    while (iterator.hasNext()) {
      extension = (String) iterator.next();
      // get never returns null here because the key came from the map and no entry holds a null
      // value.
      if (MIME_TYPES.get(extension).equals(mimeType)) {
        result = extension;
        break;
      }
    }
    return result;
  }

}
