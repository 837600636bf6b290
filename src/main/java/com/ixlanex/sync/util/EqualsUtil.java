package com.ixlanex.sync.util;

/**
 * Equality checks that allow null values.
 */
public class EqualsUtil
{
  /**
   * Returns true when both values are null or the first equals the second.
   */
  public static boolean nullSafeEquals( Object a, Object b )
  {
    return a == null ? b == null : a.equals( b );
  }
}
