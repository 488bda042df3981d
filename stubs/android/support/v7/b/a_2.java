// Stand-in for the support library's R, under the name a_2.java calls: the ids it reads, taken from the app's generated R.
package android.support.v7.b;

import jp.co.quadano.minnnanonihongosyokyuu2choukakutasuku25.R;

public final class a_2 {
	public static final class a_3 {
		public static final int alpha = R.attr.alpha;
	}

	public static final class j {
		public static final int[] ColorStateListItem = R.styleable.ColorStateListItem;
		public static final int ColorStateListItem_android_color = R.styleable.ColorStateListItem_android_color;
		public static final int ColorStateListItem_android_alpha = R.styleable.ColorStateListItem_android_alpha;
		public static final int ColorStateListItem_alpha = R.styleable.ColorStateListItem_alpha;
	}
}
