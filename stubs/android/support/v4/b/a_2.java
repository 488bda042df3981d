// Stand-in for the support library's colour utilities, under the name a_2.java calls: the called member only.
package android.support.v4.b;

public final class a_2 {
	/** The colour with its alpha replaced by the given one (0-255). */
	public static int b(int color, int alpha) {
		return (color & 0x00ffffff) | (alpha << 24);
	}
}
