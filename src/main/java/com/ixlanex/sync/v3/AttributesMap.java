/*
 * Names a HashMap from String keys to Attributes and adds no behavior.
 */
package com.ixlanex.sync.v3;

import java.util.HashMap;

public class AttributesMap extends HashMap<String,Attributes>
{
}
