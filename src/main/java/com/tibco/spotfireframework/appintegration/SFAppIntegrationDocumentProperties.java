package com.tibco.spotfireframework.appintegration;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The SFAppIntegrationDocumentProperties class holds a list of document properties which helps the match between the data specified in the document properties with the data specified in the metadata on the
 * client.
 */

public class SFAppIntegrationDocumentProperties implements Serializable
{
  private static final String TAG = SFAppIntegrationDocumentProperties.class.getName();
  @SerializedName("properties")
  private SFAppIntegrationDocumentProperty[] properties = null;
  /**
   * Builds a SFAppIntegrationDocumentProperties object from a json text representation.
   */
  public static SFAppIntegrationDocumentProperties fromJson(String json)
  {
    // Gson fills fields by their serialized names, so JSON without a "properties" key leaves the
    // array null.
    return new Gson().fromJson(json, SFAppIntegrationDocumentProperties.class);
  }
  /**
   * Return the documents properties array.
   */
  public SFAppIntegrationDocumentProperty[] getProperties()
  {
    return properties;
  }
  /**
   * Return the property info that matches the property name and type.
   */
  public SFAppIntegrationDocumentProperty getPropertyByNameAndType(String propertyName, String propertyType)
  {
   // Returns null for a null or empty array and for an empty or null name or type.
   if (properties == null || properties.length == 0 ||  TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(propertyType))
     return null;
    
    for (SFAppIntegrationDocumentProperty property : properties)
    {
      // Entries with a null name or type are skipped. Name and type must both match
      // case-sensitively, and the first match wins.
      if (property.getPropertyName() != null && property.getPropertyType() != null && property.getPropertyName().equals(propertyName) && property.getPropertyType().equals(propertyType))
        return property;
    }
    return null;
  }
  /**
   * Add a new property to the properties array.
   */
  public void addProperty(SFAppIntegrationDocumentProperty property)
  {
    // Each add builds a new array, so an array returned earlier by getProperties keeps its old
    // contents.
    if (properties == null)
      properties = new SFAppIntegrationDocumentProperty[] { property };
    else
    {
      List<SFAppIntegrationDocumentProperty> list = new ArrayList<SFAppIntegrationDocumentProperty>(Arrays.asList(properties));
      list.add(property);
      properties = list.toArray(new SFAppIntegrationDocumentProperty[0]);
    }
  }
  /**
   * Clear the properties array.
   */
  public void clearProperties()
  {
    // A non-null array becomes empty rather than null, and a null array stays null. equals treats
    // these two states differently.
    if (properties != null)
    {
      List<SFAppIntegrationDocumentProperty> list = new ArrayList<SFAppIntegrationDocumentProperty>(Arrays.asList(properties));
      list.clear();
      properties = list.toArray(new SFAppIntegrationDocumentProperty[0]);
    }
  }
  /**
   * Compare this properties to another.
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
    final SFAppIntegrationDocumentProperties inCompare = (SFAppIntegrationDocumentProperties) obj;
    // A null array equals only another null array, so an empty array and a null one compare
    // unequal.
    if (inCompare.getProperties() == null || getProperties() == null)
      return inCompare.getProperties() == getProperties();
    
    if (inCompare.getProperties().length != getProperties().length)
      return false;
    
    // Order is ignored. Each entry of this array is looked up anywhere in the other array using
    // SFAppIntegrationDocumentProperty.equals, and each entry there matches only once.
    int count = 0;
    List<SFAppIntegrationDocumentProperty> others = new ArrayList<SFAppIntegrationDocumentProperty>(Arrays.asList(inCompare.getProperties()));
    for (SFAppIntegrationDocumentProperty property : getProperties())
    {
      count += others.remove(property) ? 1 : 0;
    }
    
    return count == getProperties().length ? true : false;
  }
  /**
   * Return a text representation of this class.
   */
  @Override
  public String toString()
  {
    return String.format(Locale.US, "{documentProperties: %s}", Arrays.toString(properties));
  }
}
