package com.torlelor.ThunderandLighting;

final class StyleableAttrs {
	private StyleableAttrs() {
	}

	static final class AspectRatioStyleable {
		// 0 matchOrientation, 1 heightRatio, 2 ratioParentId, 3 widthRatio: ids in ascending order.
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private AspectRatioStyleable() {
		}
	}
}
