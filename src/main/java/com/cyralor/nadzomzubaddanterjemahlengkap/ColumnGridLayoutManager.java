/*
 * Picks the span count for a grid of a RecyclerView, widening it on tablets so each column's width
 * stays close to the screen width divided by the requested column count. The recycler is held
 * weakly from attach to detach, and computeSpanCount falls back to the requested count when there
 * is no recycler or it has no width yet. With no width, a LayoutSpanListener waits for the next
 * global layout and recomputes once. Results go to super.setSpanCount so that columnCount keeps
 * the requested value for later recomputations.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Set in onAttachedToWindow and cleared in onDetachedFromWindow; an empty reference makes
	 * computeSpanCount return the requested count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
	/**
	 * The requested column count, written only by the setSpanCount override and used as the start
	 * of every recomputation.
	 */
	protected int columnCount;


	public ColumnGridLayoutManager(Context context, int columnCount)
	{
		super(context, columnCount);
	}


	/**
	 * Returns columnCount for a phone, a missing recycler or an unmeasured recycler; otherwise
	 * tries columnCount to columnCount + 8 columns and keeps the one whose width best matches the
	 * optimal width.
	 */
	protected final int computeSpanCount(int columnCount)
	{
		final RecyclerView currentRecycler = recyclerRef.get();

		if (currentRecycler == null) {
			return columnCount;
		}

		if (currentRecycler.getWidth() == 0) {
			// Recompute once the view has been laid out
			currentRecycler.getViewTreeObserver().addOnGlobalLayoutListener(
				new LayoutSpanListener(currentRecycler));

			return columnCount;
		}

		final Context context = currentRecycler.getContext();

		if (ScreenUtils.isTablet(context)) {

			final int recyclerWidth = currentRecycler.getWidth();

			// Target width of one column, for example 1200 px screen / 3 = 400 px.
			final int optimalColumnWidthPixels = ScreenUtils.getScreenWidthPixels(context) / columnCount;

			int bestColumnCount = columnCount;
			int smallestDifferenceFound = Integer.MAX_VALUE;
			int previousDifference = smallestDifferenceFound;

			// Example with a 2000 px recycler and a 400 px target: 3 gives 666 (diff 266), 4 gives
			// 500 (100), 5 gives 400 (0), 6 gives 333 (67); 67 exceeds the previous 0, so the loop
			// stops with 5.
			for (int i = 0 ; i < 9 ; i++) {
				int scaledColCount = columnCount + i;
				int scaledColWidth = recyclerWidth / scaledColCount;
				int difference = Math.abs(scaledColWidth - optimalColumnWidthPixels);

				if (difference < smallestDifferenceFound) {
					bestColumnCount = scaledColCount;
					smallestDifferenceFound = difference;
				} else if (difference > previousDifference) {
					// Stops the scan once the difference grows, since adding columns only narrows
					// them further past the best match.
					break;
				}

				previousDifference = difference;
			}

			return bestColumnCount;
		}

		return columnCount;
	}


	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);

		recyclerRef = new WeakReference<>(view);

		// super.setSpanCount leaves the requested columnCount as it is, so each recomputation
		// starts from the requested count and not from the one chosen before.
		super.setSpanCount(computeSpanCount(columnCount));
	}


	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		recyclerRef = new WeakReference<>(null);
	}


	@Override
	public void setSpanCount(int columnCount)
	{
		super.setSpanCount(columnCount);
		this.columnCount = columnCount;
	}


	protected final class LayoutSpanListener
		implements ViewTreeObserver.OnGlobalLayoutListener
	{

		private RecyclerView recyclerView;

		public LayoutSpanListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			} else {

				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
		}

	}
}
