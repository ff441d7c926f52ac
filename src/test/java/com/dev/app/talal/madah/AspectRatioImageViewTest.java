/*
 * Checks how AspectRatioImageView sizes a 400x300 bitmap under an exact 520x520 measure spec, for
 * each aspectMatch value. With a parent it also checks relativeToId and widthRatio, which are set
 * only when a parent is given.
 */
package com.dev.app.talal.madah;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A 400x300 image measured in 520x520 with the given attributes; returns width x height. */
	private String measure(String match, FrameLayout parent, String widthRatio)
	{
		// The reference view defaults to the content view's id.
		return measure(match, parent, "@android:id/content", widthRatio);
	}

	private String measure(String match, FrameLayout parent, String relativeToId, String widthRatio)
	{
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
		if (parent != null)
		{
			attrs.addAttribute(R.attr.relativeToId, relativeToId).addAttribute(R.attr.widthRatio, widthRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		if (parent != null)
		{
			parent.addView(view);
		}
		view.measure(MeasureSpec.makeMeasureSpec(520, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(520, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void measuresFromTheDrawablesAspectRatio()
	{
		// "width" keeps 520 and scales the height to 520*300/400 = 390; "height" keeps 520 and
		// gives 520*400/300 = 693.3, shown as 693.
		assertEquals("520x390", measure("width", null, null));
		assertEquals("693x520", measure("height", null, null));
		assertEquals("520x390", measure("width|height", null, null));

		FrameLayout parent = new FrameLayout(activity);
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new FrameLayout.LayoutParams(800, 800));
		// Half of the parent's 800-pixel width is 400, and the 4:3 image gives it a height of 300.
		assertEquals("400x300", measure("width|height", parent, "0.5"));

		// In a window, an id that no ancestor has keeps the offered size
		FrameLayout shown = new FrameLayout(activity);
		activity.setContentView(shown);
		// With a ratio given and no match for the id, the result equals the plain width case.
		assertEquals("520x390", measure("width|height", shown, "@android:id/list", "0.5"));
	}
}
