/*
 * Robolectric checks for the app's Glide setup and its two custom views. Each view test builds its
 * own Activity. Every AspectRatioImageView is made by image(), so all the expected sizes below
 * follow from one 400x200 drawable and the attributes passed in. The DetachingRecyclerView test
 * attaches the list to a window and then removes it again before checking the adapter.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void glideLoadsTheAppsModule() {
		boolean found = false;
		// ManifestParser yields the Glide modules declared in the app's manifest. The |= keeps
		// found true once any of them is GlideConfiguration, so an empty manifest list fails the
		// assertion.
		for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
			found |= module instanceof GlideConfiguration;
		}
		assertTrue(found);
	}

	private static AspectRatioImageView image(Activity activity, String basedOn, String widthRatio) {
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.basedOn, basedOn).addAttribute(R.attr.parentVewId, "@id/list")
				.addAttribute(R.attr.widthRatio, widthRatio).build());
		ShapeDrawable drawable = new ShapeDrawable();
		// A 400x200 drawable is 2:1, so each expected size is half or double the side that is
		// fixed.
		drawable.setIntrinsicWidth(400);
		drawable.setIntrinsicHeight(200);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void aspectRatioImageViewFollowsDrawableAndAncestor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		int atMost1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);

		AspectRatioImageView widthBased = image(activity, "width", "1");
		// The width is fixed at 300, so the height is expected to be 300 * 200 / 400 = 150.
		widthBased.measure(exactly300, atMost1000);
		assertEquals(300, widthBased.getMeasuredWidth());
		assertEquals(150, widthBased.getMeasuredHeight());

		AspectRatioImageView heightBased = image(activity, "height", "1");
		// The height is fixed at 300, so the width is expected to be 300 * 400 / 200 = 600, well
		// inside the 1000 that AT_MOST allows.
		heightBased.measure(atMost1000, exactly300);
		assertEquals(600, heightBased.getMeasuredWidth());

		// Fit to both, capped at half the width of the ancestor with the given id (600 wide).
		FrameLayout ancestor = new FrameLayout(activity);
		// This id matches the "@id/list" set by image(). The view is added under this ancestor
		// before it is measured.
		ancestor.setId(R.id.list);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 1000));
		AspectRatioImageView fitted = image(activity, "width|height", "0.5");
		ancestor.addView(fitted);
		// The ancestor is never measured or attached, so its 600 width is given only by its layout
		// params. Half of 600 is 300, and the 2:1 drawable then gives a height of 150, well below
		// both 1000 limits.
		fitted.measure(atMost1000, atMost1000);
		assertEquals(300, fitted.getMeasuredWidth());
		assertEquals(150, fitted.getMeasuredHeight());

		// In a vertical scroll the height is unspecified: the width alone sets the size.
		AspectRatioImageView scrolled = image(activity, "width|height", "1");
		// With an unspecified height of size 0, the expected height is 300 / 2 = 150.
		scrolled.measure(exactly300, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(150, scrolled.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				// ViewHolder is abstract, so an empty anonymous subclass wraps a plain View.
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		// setContentView puts the list in the activity's window. The removal on the next line is
		// therefore a real detach from a parent, and that parent is the content frame.
		activity.setContentView(list);
		((ViewGroup) list.getParent()).removeView(list);
		assertNull(list.getAdapter());
	}
}
