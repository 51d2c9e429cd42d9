package de.dalnenor.cti.csta;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One CSTA XML message (ECMA-323, CSTA phase III): the root element names the service or event.
 */
public class CtiCall {

  public static final String NAMESPACE = "http://www.ecma-international.org/standards/ecma-323/csta/ed3";

  private final Document document;

  public CtiCall(Document aDocument) {
    this.document = aDocument;
  }

  /**
   * Creates an empty message whose root element has the given name, in the ECMA-323 namespace.
   */
  public static CtiCall create(String aName) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document doc = factory.newDocumentBuilder().newDocument();
      doc.appendChild(doc.createElementNS(NAMESPACE, aName));
      return new CtiCall(doc);
    } catch (Exception e) {
      throw new IllegalStateException("Unable to create CSTA message " + aName, e);
    }
  }

  public static CtiCall parse(byte[] anXml) throws CstaException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return new CtiCall(factory.newDocumentBuilder().parse(new ByteArrayInputStream(anXml)));
    } catch (Exception e) {
      throw new CstaException("Invalid CSTA XML message: " + e.getMessage());
    }
  }

  public Element getRoot() {
    return document.getDocumentElement();
  }

  /**
   * Adds a child element with the given text under aParent and returns it; a null text adds an
   * empty element.
   */
  public Element add(Element aParent, String aName, String aText) {
    Element child = document.createElementNS(NAMESPACE, aName);
    if (aText != null) {
      child.setTextContent(aText);
    }
    aParent.appendChild(child);
    return child;
  }

  /** The root element's local name, e.g. "MakeCall". */
  public String getName() {
    return localName(getRoot());
  }

  /**
   * Text of the element at a dotted path from the root, e.g. "MakeCall.callingDevice", or null
   * when there is none.
   */
  public String getValue(String aPath) {
    String[] names = aPath.split("\\.");
    Element element = getRoot();
    if (!names[0].equals(localName(element))) {
      return null;
    }
    for (int i = 1; i < names.length && element != null; i++) {
      element = child(element, names[i]);
    }
    return element == null ? null : element.getTextContent().trim();
  }

  /** callID of the event's connection: the first callID in the message. */
  public String getCallReferenceId() {
    Element callId = find(getRoot(), "callID");
    return callId == null ? null : callId.getTextContent().trim();
  }

  /** deviceID of the event's connection. */
  public String getAddressValue() {
    Element deviceId = connectionDevice();
    return deviceId == null ? null : deviceId.getTextContent().trim();
  }

  /** typeOfNumber of the event's connection's deviceID. */
  public String getAddressType() {
    Element deviceId = connectionDevice();
    return deviceId == null || !deviceId.hasAttribute("typeOfNumber") ? null : deviceId.getAttribute("typeOfNumber");
  }

  public byte[] toBytes() {
    return toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public String toString() {
    try {
      StringWriter out = new StringWriter();
      javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.transform(new DOMSource(document), new StreamResult(out));
      return out.toString();
    } catch (Exception e) {
      return "<" + getName() + "/>";
    }
  }

  private Element connectionDevice() {
    Element callId = find(getRoot(), "callID");
    return callId == null ? null : child((Element) callId.getParentNode(), "deviceID");
  }

  private static String localName(Node aNode) {
    return aNode.getLocalName() != null ? aNode.getLocalName() : aNode.getNodeName();
  }

  private static Element child(Element aParent, String aName) {
    for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && aName.equals(localName(n))) {
        return (Element) n;
      }
    }
    return null;
  }

  /** The first element of that name below aParent, in document order. */
  private static Element find(Element aParent, String aName) {
    for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        Element found = aName.equals(localName(n)) ? (Element) n : find((Element) n, aName);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
