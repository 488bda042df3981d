// Stand-in for the support library's growing array helpers, under the name a_2.java calls: the called members only.
package android.support.v7.c.a;

import java.lang.reflect.Array;

final class c {
	/** Sets array[size] to element, first growing the array when it is full. */
	public static int[] a(int[] array, int size, int element) {
		if (size + 1 > array.length) {
			int[] grown = new int[Math.max(size * 2, size + 1)];
			System.arraycopy(array, 0, grown, 0, size);
			array = grown;
		}
		array[size] = element;
		return array;
	}

	/** Sets array[size] to element, first growing the array when it is full. */
	@SuppressWarnings("unchecked")
	public static <T> T[] a(T[] array, int size, T element) {
		if (size + 1 > array.length) {
			T[] grown = (T[]) Array.newInstance(array.getClass().getComponentType(), Math.max(size * 2, size + 1));
			System.arraycopy(array, 0, grown, 0, size);
			array = grown;
		}
		array[size] = element;
		return array;
	}
}
