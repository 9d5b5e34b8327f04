package com.dalvodex.mdee;

/**
 * The attribute sets that the app's own views read, by their generated styleable arrays.
 */
final class ViewAttrs {

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
