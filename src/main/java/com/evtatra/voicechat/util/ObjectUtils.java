/*
 * Null-tolerant comparison and equality helpers, plus copying conversions between boxed and
 * primitive int and long arrays; every method is static and stands alone.
 */
package com.evtatra.voicechat.util;

/**
 * 定义一些对象操作常用的方式, 基本类型比较
 *
 */
public class ObjectUtils {

	/**
	 * Orders null before any non-null value and treats two nulls as equal; otherwise src is cast
	 * to Comparable, so a src that is not Comparable throws ClassCastException.
	 */
	public static <V> int compare(V src, V target) {
		if (null == src) {
			return null == target ? 0 : -1;
		}
		if (null == target) {
			return 1;
		}
		return ((Comparable) src).compareTo(target);
	}

	public static boolean isEquals(Object src, Object target) {
		if (null == src) {
			return null == target;
		} else {
			return src.equals(target);
		}
	}

	public static int[] transformIntArray(Integer[] objArray) {
		int[] simpArray = new int[objArray.length];
		for (int i = 0; i < objArray.length; i++) {
			// Auto-unboxing throws NullPointerException on any null element, here and in
			// transformLongArray.
			simpArray[i] = objArray[i];
		}
		return simpArray;
	}

	public static Integer[] transformIntArray(int[] simpArray) {
		Integer[] objArray = new Integer[simpArray.length];
		for (int i = 0; i < simpArray.length; i++) {
			objArray[i] = simpArray[i];
		}
		return objArray;
	}

    public static long [] transformLongArray(Long[] objArray) {
        long [] simpArray = new long[objArray.length];
        for (int i = 0; i < objArray.length; i++) {
            simpArray[i] = objArray[i];
        }
        return simpArray;
    }

    public static Long[] transformLongArray(long [] simpArray) {
        Long[] objArray = new Long[simpArray.length];
        for (int i = 0; i < simpArray.length; i++) {
            objArray[i] = simpArray[i];
        }
        return objArray;
    }
}
