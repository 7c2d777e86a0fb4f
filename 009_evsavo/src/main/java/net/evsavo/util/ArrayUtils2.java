package net.evsavo.util;

public class ArrayUtils2
{

  /**
   * Returns <code>true</code> if the specified array is null or shorter than the specified length.
   *
   * @param array the array to test
   * @param reqLen the required length
   * @return <code>true</code> if the array is null or shorter than the specified length,
   * <code>false</code> otherwise
   */
  public static boolean isTooShort(Object[] array, int reqLen)
  {
    // Null counts as too short for any reqLen, even 0.
    return array == null || array.length < reqLen;
  }
}
