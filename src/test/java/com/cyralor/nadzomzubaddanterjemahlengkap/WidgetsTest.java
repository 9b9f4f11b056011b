/*
 * Robolectric tests covering two widgets: ColumnGridLayoutManager, whose span count is checked
 * after layout at different screen qualifiers, and CustomCheckboxPreference, whose bound title
 * must allow several lines. The spans helper builds the shared activity and RecyclerView fields
 * that the tablet test reuses afterwards.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
	private Activity activity;
	private RecyclerView recycler;

	/**
	 * Builds a fresh activity and a RecyclerView whose manager starts at 3 spans, lays it out at
	 * 1600 pixels wide, and returns the resulting span count; callers must invoke it before
	 * touching the activity or recycler fields.
	 */
	private int spans()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		recycler.setLayoutManager(manager);
		activity.setContentView(recycler, new ViewGroup.LayoutParams(1600, 100));
		// Running the pending main-looper work performs the layout pass, so the width check and
		// span count reflect a completed layout.
		ShadowLooper.idleMainLooper();
		// Confirms the span count was computed for the intended 1600-pixel width.
		assertEquals(1600, recycler.getWidth());
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
	public void tabletGetsFourColumns()
	{
		assertEquals(4, spans());
		// Swapping in a FrameLayout detaches the recycler; reattaching and laying out again must
		// leave the count at 4.
		activity.setContentView(new FrameLayout(activity));
		activity.setContentView(recycler, new ViewGroup.LayoutParams(1600, 100));
		ShadowLooper.idleMainLooper();
		assertEquals(4, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "w400dp-h800dp-mdpi")
	public void phoneKeepsThree()
	{
		// At w400dp the starting count of 3 is expected unchanged.
		assertEquals(3, spans());
	}

	@Test
	public void titleWraps()
	{
		ContextThemeWrapper context = new ContextThemeWrapper(Robolectric.buildActivity(Activity.class).get(),
			android.support.v7.preference.R.style.PreferenceThemeOverlay);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("t");
		PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
			LayoutInflater.from(context).inflate(preference.getLayoutResource(), null));
		preference.onBindViewHolder(holder);
		// A max line count above 1 shows the bound title can wrap.
		assertTrue(((TextView) holder.findViewById(android.R.id.title)).getMaxLines() > 1);
		// Binding a holder whose view has no title child must not throw; the test passes simply by
		// completing.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
	}
}
