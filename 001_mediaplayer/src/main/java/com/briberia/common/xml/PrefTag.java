package com.briberia.common.xml;

/**
 * Marks an object that keeps its preferences as an XML layout fragment.
 */
public interface PrefTag
{
    String getXMLLayout();

    void setXMLLayout(String xml);
}
