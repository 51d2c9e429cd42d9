package de.dalnenor.cti.csta.call;

/**
 * A device address: its number and the number's type, e.g. "dialingNumber".
 */
public class Address {

  private final String value;
  private final String type;

  public Address(String aValue, String aType) {
    this.value = aValue;
    this.type = aType;
  }

  public String getValue() {
    return value;
  }

  public String getType() {
    return type;
  }
}
