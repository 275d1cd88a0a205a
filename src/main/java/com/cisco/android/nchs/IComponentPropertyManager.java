package com.cisco.android.nchs;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * Stores the properties of each installed component, so they outlive the host service.
 */
public interface IComponentPropertyManager
{
    /** The stored properties, or null if none were stored. */
    TreeMap<String, String> LoadProperties(String packageID);

    boolean SaveProperties(String packageID, Serializable properties);
}
