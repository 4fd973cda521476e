package com.tibco.spotfireframework.appintegration;

import com.google.gson.annotations.SerializedName;
import com.tibco.spotfireframework.SFApplication;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * The SFAppIntegrationDocumentProperty class holds a document property data as it is specified on the server.
 */

public class SFAppIntegrationDocumentProperty  implements Serializable
{
  private static final String TAG = SFAppIntegrationDocumentProperty.class.getName();
  @SerializedName("name")
  private String propertyName = null;
  @SerializedName("type")
  private String propertyType = null;
  /**
   * The value is kept as text whatever the type, and the typed form is produced on each read.
   */
  @SerializedName("value")
  private String propertyRawValue = null;
  /**
   * Builds a SFAppIntegrationDocumentProperty with a given name, type and default value.
   */
  public SFAppIntegrationDocumentProperty(String name, String type, String defaultValue)
  {
    propertyName = name;
    propertyType = type;
    propertyRawValue = defaultValue;
  }
  /**
   * Builds a SFAppIntegrationDocumentProperty with a given name and type.
   */
  public SFAppIntegrationDocumentProperty(String name, String type)
  {
    this(name, type, null);
  }
  /**
   * Returns the property name.
   */
  public String getPropertyName()
  {
    return propertyName;
  }
  /**
   * Returns the property type.
   */
  public String getPropertyType()
  {
    return propertyType;
  }
  /**
   * Returns a data object representing the property value.
   */
  public Object getPropertyValue()
  {
    Object value = propertyRawValue;
    // Type names are compared ignoring case. "double", "single" and "decimal" all yield a Double,
    // and any unlisted type, or a double without a value, returns the raw string unchanged.
    if (propertyRawValue != null && (propertyType.equalsIgnoreCase("double") || propertyType.equalsIgnoreCase("single") || propertyType.equalsIgnoreCase("decimal")))
    {
      try
      {
        // The invariant form such as "1.5" is tried first. The device-locale parse follows, so
        // "1,5" under a comma-decimal locale gives 1.5. If both parses fail, the raw string is
        // returned.
        value = Double.parseDouble(propertyRawValue);
      }
      catch (final NumberFormatException nfe)
      {
        try
        {
          value = NumberFormat.getInstance(Locale.getDefault()).parse(propertyRawValue).doubleValue();
        }
        catch (final ParseException pe)
        {
          SFApplication.getSharedInstance().getLog().error(TAG, "formatted number parsing failed", nfe);
        }
      }
    }
    else if (propertyType.equalsIgnoreCase("boolean"))
    {
      // parseBoolean ignores case and yields false for anything other than "true", including null.
      value = Boolean.parseBoolean(propertyRawValue);
    }
    else if (propertyType.equalsIgnoreCase("int32"))
    {
      // Text that is not numeric, or is out of range for the type, throws NumberFormatException,
      // which is not caught here.
      value = Integer.parseInt(propertyRawValue);
    }
    else if (propertyType.equalsIgnoreCase("int64"))
    {
      value = Long.parseLong(propertyRawValue);
    }
    
    return value;
  }
  /**
   * Sets the property value.  The value type needs to be the same as the property type to be saved properly.
   */
  public void setPropertyValue(Object value)
  {
    if (value == null)
    {
      propertyRawValue = null;
    }
    else if (value instanceof Double && (propertyType.equalsIgnoreCase("double") || propertyType.equalsIgnoreCase("single") || propertyType.equalsIgnoreCase("decimal")))
    {
      // Written with a dot and every decimal the value has, e.g. 1.5 becomes "1.5" and 1e-7
      // "0.0000001". The dot is then swapped for the locale separator, e.g. "1,5", which the
      // locale fallback in getPropertyValue reads back.
      final DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
      format.setMaximumFractionDigits(340);
      propertyRawValue = format.format((Double) value);
      final DecimalFormatSymbols custom =new DecimalFormatSymbols(Locale.getDefault());
      propertyRawValue = propertyRawValue.replace('.', custom.getDecimalSeparator());
    }
    else if (value instanceof Boolean && propertyType.equalsIgnoreCase("boolean"))
    {
      final boolean booleanValue = ((Boolean) value).booleanValue();
      // Written capitalized. getPropertyValue still reads it back, because parseBoolean ignores
      // case.
      propertyRawValue = booleanValue ? "True" : "False";
    }
    else if (value instanceof Integer && (propertyType.equalsIgnoreCase("int64") || propertyType.equalsIgnoreCase("int32")))
    {
      // Only Integer is handled here. Values whose class does not match the type go to toString
      // below, e.g. a Long gives its plain digits.
      propertyRawValue = String.format(Locale.US, "%d", (Integer) value);
    }
    else
    {
      propertyRawValue = value.toString();
    }
  }
  /**
   * Compare this document property to another.
   */
  @Override
  public boolean equals(final Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (obj.getClass() != getClass())
    {
      return false;
    }
    final SFAppIntegrationDocumentProperty inCompare = (SFAppIntegrationDocumentProperty) obj;
    
    // Name and value compare case-sensitively, but type ignores case, so "Double" and "double" are
    // equal types.
    boolean namesEqual = (getPropertyName() == inCompare.getPropertyName()) || (getPropertyName() != null && inCompare.getPropertyName() != null && getPropertyName().equals(inCompare.getPropertyName()));
    boolean typesEqual = (getPropertyType() == inCompare.getPropertyType()) || (getPropertyType() != null && inCompare.getPropertyType() != null && getPropertyType().equalsIgnoreCase(inCompare.getPropertyType()));
    boolean valuesEqual = (propertyRawValue == inCompare.propertyRawValue) || (propertyRawValue != null && inCompare.propertyRawValue != null && propertyRawValue.equals(inCompare.propertyRawValue));
    
    return namesEqual & typesEqual & valuesEqual;
  }
  /**
   * Return a text representation of this class.
   */
  @Override
  public String toString()
  {
    return String.format(Locale.US, "{documentProperty: %s (%s), value: '%s'}", propertyName, propertyType, propertyRawValue);
  }
}
