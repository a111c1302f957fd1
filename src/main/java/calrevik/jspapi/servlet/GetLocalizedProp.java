package calrevik.jspapi.servlet;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import calrevik.util.HttpClientResourceManagerImpl;

/**
 * This class makes use the introspection of the bean to get the property wanted
 * and translate it if necessary.
 *
 * Example:
 * 		<ul>
 * 			<li>The bean is :
 * 			<pre>
 * 			public class aClass{
 * 
 * 				private int a;
 * 
 * 				public int getA() {
 * 					return a;
 * 				}
 * 				public void setA(int a) {
 * 					this.a = a;   
 * 				}
 * 			} [aClass.java]
 * 			</pre>
 * 			</li>
 * 			<li>Instanciated with id "anObject"</li>
 * 			<li>Tag declared in the JSP by :
 * 			<pre>
 * 			&lt;xtr&gt;&nbsp;&lt;getLocalizedProp name="anObject" property="a" type="attribute"/&gt;
 * 			</pre>
 * 			</li>
 * 			<li>The <code>HttpClientResourceManagerImpl</code> object is instanciated in session scope with the name "bundle"</li>
 * </ul>
 * In this JSP example, <code>a</code> represents the property.
 * It makes a getA by introspection on the bean.
 * The translation of the value is printed if there is one.
 *
 */
public class GetLocalizedProp extends TagSupport {
	/**
	 * Tag attributes are set by the container before doStartTag. A null type is treated like
	 * "attribute".
	 */
	private String type;
	private String name;
	private String property;
	
	/** 
	 * The start of the tag.
	 * It can only be used with if a bean instanciated with name=bundle
	 * @return <code>SKIP_BODY</code> indicate not evaluating its body content and invoking doEndTag
	 * @throws JspException
	 *  
	 */
	public int doStartTag() throws JspException {
		JspWriter out = pageContext.getOut();
		Object bundle = pageContext.getAttribute("bundle",PageContext.SESSION_SCOPE);
		// The bundle must be a session attribute named "bundle" of this class. Otherwise the tag
		// fails before the bean is read.
		if((bundle==null)||(!(bundle instanceof HttpClientResourceManagerImpl))) // null or not a bundle bean
		{
			throw new JspException("Attribute bundle could not be found. The tag needs it. Check the bean!");
		}
		HttpClientResourceManagerImpl rmb = (HttpClientResourceManagerImpl)bundle;
	    // findAttribute searches page, request, session and then application scope. If no bean is
	    // found, bean.getClass() below throws, and this reaches the page as a JspException.
	    Object bean = pageContext.findAttribute(name);
	    String valueStr = null;
		Object valueObj = null;
		Method method = null;
		try {
			method = findReadMethod(bean.getClass(),property);
			// A null argument array calls the getter with no arguments. Any failure, including one
			// thrown by the getter, is reported only through its toString.
			valueObj = method.invoke(bean,null);
		} catch (Exception e) {
			throw new JspException(e.toString());
		}
		if(type==null || type.equalsIgnoreCase("attribute")) {
			valueStr = valueObj!=null ? valueObj.toString() : null;
			// A null property value is still passed for translation. If the translation comes back
			// null, nothing is printed.
			valueStr = rmb.getAttributeTranslation(true , valueStr);
			try {
				if(valueStr!=null) {
					out.print(valueStr);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				throw new JspException("Caught "+e1);
			}
		}
		else {
			throw new JspException("Unsupported value for attribute \"type\" :" + type);
		}
		return Tag.SKIP_BODY;
	}

	/**
	 * Return the read Method for the requested property of the specified bean class.
	 *
	 * It creates a descriptive error by checking for the various possible kinds of failures.
	 *
	 * @param bean Bean class on which we are searching
	 * @param name Name of the property being looked for
	 *
	 * @return the read method of the property
	 * @exception JspException if the read method cannot be found for the property.
	 */
   public static Method findReadMethod(Class bean, String name)
	throws JspException {
	Method method = null;
	Class typeReturned = null;
	try {
	       // Property names follow JavaBeans rules: for example, getA() yields the property "a".
	       BeanInfo beanInfo = Introspector.getBeanInfo(bean);
	       if (beanInfo == null) {
	           throw new JspException("jsp.error.beans.nobeaninfo:" + bean.getName());
	       }
	       PropertyDescriptor descriptors[] = beanInfo.getPropertyDescriptors();
	       for(int i = 0; i < descriptors.length; i++) {            
	           if(descriptors[i].getName().equals(name)) {
	               method = descriptors[i].getReadMethod();
	               typeReturned = descriptors[i].getPropertyType();
	               break;
			 }													  
	       }
		} catch (Exception ex) {
	       throw new JspException(ex.toString());
		}
	
	if (method == null)  {
	    // If no descriptor matches, the type stays null and the error is noproperty. If a property
	    // matches but has no getter, the error is nomethod.
	    if (typeReturned == null) {
	        throw new JspException("jsp.error.beans.noproperty:" + bean.getName());
	    } else {
	        throw new JspException("jsp.error.beans.nomethod:" + bean.getName());
	    }
		}
		return(method);
   }

	/**
	 * Gets the type
	 * @return Returns a String
	 */
	public String getType() {
		return type;
	}
	/**
	 * Sets the type
	 * @param type The type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Gets the property
	 * @return Returns a String
	 */
	public String getProperty() {
		return property;
	}
	/**
	 * Sets the property
	 * @param property The property to set
	 */
	public void setProperty(String property) {
		this.property = property;
	}
	/**
	 * Gets the name
	 * @return Returns a String
	 */
	public String getName() {
		return name;
	}
	/**
	 * Sets the name
	 * @param name The name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
}
