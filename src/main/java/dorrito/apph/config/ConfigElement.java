package dorrito.apph.config;

import org.jdom.Element;

/**
 * Pairs an XML element with the path of list names it is inserted into.
 */
public class ConfigElement {

	/** the element stored in the scheme */
	public Element element;
	/** The list where the element is inserted in */
	public String[] list = new String[]{};
	
	/**
	 * The arguments are stored as given, so the default empty list is replaced even when null is
	 * passed.
	 */
	public ConfigElement(String[] list, Element element) {
		this.list = list;
		this.element = element;
	}
	
}
