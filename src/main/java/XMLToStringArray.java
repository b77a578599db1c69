/*
 * Collects, in document order, the text contents of those children of a nanoxml element that carry
 * the given tag name.
 */
import java.util.Enumeration;

import nanoxml.XMLElement;

class XMLToStringArray
{
  public XMLToStringArray() { }

  public static String[] parseXML(XMLElement xmlElement, String childName)
  {
	// Sized to all children, so entries past the number of matches stay null.
	String[] strings = new String[xmlElement.countChildren()];
	Enumeration children;
	XMLElement element;
	int index = 0;

    children = xmlElement.enumerateChildren();
    while(children.hasMoreElements())
    {
	  element = (XMLElement)children.nextElement();
      if(element.getTagName().equals(childName))
      {
		strings[index] = element.getContents();
	    index ++;
	  }
	}
	return strings;
  }
}
