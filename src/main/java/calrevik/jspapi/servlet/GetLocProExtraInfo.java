package calrevik.jspapi.servlet;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;

/**
 * GetLocProExtraInfo class permits to have the complete tag definitions, 
 * particularly the Validation descriptor.
 *
 */
public class GetLocProExtraInfo extends TagExtraInfo{


	/**
	 * 
	 *  @param data the tag data, not null
	 * @return <code>false</code> if <code>type</code> is not null 
	 * and not equal to "attribute".
	 */
	public boolean isValid(TagData data) {
		String type = data.getAttributeString("type");
		// A missing type is valid. Any value other than "attribute", compared ignoring case,
		// rejects the tag at translation time.
		if(type!=null) {
			if(!type.equalsIgnoreCase("attribute")) {
				return false;
			}
		}
		return true;
	}

}
