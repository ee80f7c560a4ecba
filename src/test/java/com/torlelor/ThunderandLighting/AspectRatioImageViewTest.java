/*
 * Robolectric tests of how AspectRatioImageView sizes itself around a 200x100 drawable, a 2:1
 * ratio, under different matchOrientation settings and measure specs. Each test builds the view
 * from an attribute set, measures it, and checks the measured width and height against that ratio.
 * Two tests attach the view to a FrameLayout to check the cap set by ratioParentId and widthRatio.
 * One has an ancestor that carries the id, and one has none.
 */
package com.torlelor.ThunderandLighting;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	// A view showing a 200x100 drawable, measured in 300x300.
	private AspectRatioImageView measure(AttributeSet attrs) {
		// The view comes back unmeasured, so each test calls measure itself with the specs it
		// checks.
		AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * The width is exactly 300 and the height at most 300: a 2:1 drawable that is 300 wide needs
	 * 150 high, which fits under the limit.
	 */
	private static void measure300(AspectRatioImageView view) {
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
	}

	// Matching both sides, capped at half the width of an ancestor with the id music_controls.
	private AspectRatioImageView cappedByControls() {
		return measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.matchOrientation, "width|height")
				.addAttribute(R.attr.ratioParentId, "@id/music_controls")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
	}

	@Test
	public void scalesToFitBothBounds() {
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.matchOrientation, "width|height").build());
		measure300(view);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		// In a scrolling container the height is unspecified, of size 0: the width alone bounds it.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void heightFollowsWidthOrWidthFollowsHeight() {
		AspectRatioImageView width = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.matchOrientation, "width").build());
		// Only the width is matched, so the fixed 240 sets the height: 240 / 2 = 120.
		width.measure(MeasureSpec.makeMeasureSpec(240, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		assertEquals(240, width.getMeasuredWidth());
		assertEquals(120, width.getMeasuredHeight());

		AspectRatioImageView height = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.matchOrientation, "height").build());
		// Only the height is matched, so the fixed 90 sets the width: 90 × 2 = 180, inside the 300
		// limit.
		height.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
		assertEquals(180, height.getMeasuredWidth());
		assertEquals(90, height.getMeasuredHeight());
	}

	@Test
	public void ancestorCapsTheBounds() {
		AspectRatioImageView view = cappedByControls();
		FrameLayout parent = new FrameLayout(context);
		parent.setId(R.id.music_controls);
		// The ancestor is 400 wide by its layout params. With widthRatio 0.5 the asserted width is
		// 200, below the 300 offered, and 200 / 2 gives a height of 100.
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		parent.addView(view);
		measure300(view);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void anIdOfNoAncestorLeavesTheBoundsInAWindow() {
		AspectRatioImageView view = cappedByControls();
		FrameLayout parent = new FrameLayout(context);
		parent.addView(view);
		// The parent has no id, so no ancestor matches music_controls. Setting it as the content
		// view places the chain in an activity window, and the view still measures as if uncapped,
		// at 300x150.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
		measure300(view);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
