/*
 * Measures an AspectRatioImageView holding a 600 by 400 drawable under different fit values and
 * checks that the measured size keeps the 3:2 ratio.
 */
package com.elravia.new_music_marwa_loud;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private static AspectRatioImageView view(String fit) {
		// The fit value is passed as the string a layout file would hold.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build();
		AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		GradientDrawable d = new GradientDrawable();
		// GradientDrawable reports the size given to setSize as its intrinsic size, and the view
		// measures from that ratio.
		d.setSize(600, 400);
		v.setImageDrawable(d);
		return v;
	}

	@Test
	public void fitWidthGivesTheImageRatio() {
		AspectRatioImageView v = view("width");
		v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, v.getMeasuredWidth());
		// Width 300 is fixed, so height is 300 × 400 / 600 = 200, within the 1000 allowed.
		assertEquals(200, v.getMeasuredHeight());
	}

	@Test
	public void fitBothKeepsTheImageInsideTheBounds() {
		AspectRatioImageView v = view("width|height");
		v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		assertEquals(300, v.getMeasuredWidth());
		// Both sides may reach 300: fitting the width gives 300 × 200, while fitting the height
		// would need 450 wide, so the width bound wins.
		assertEquals(200, v.getMeasuredHeight());
	}
}
