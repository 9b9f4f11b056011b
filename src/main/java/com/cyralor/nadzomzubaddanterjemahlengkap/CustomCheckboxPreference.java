/*
 * A checkbox preference whose title wraps over several lines rather than being cut to one, applied
 * each time the row is bound.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context, AttributeSet attrs,
									int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	/**
	 * Runs after the default binding so the single-line setting made there is overridden.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		final View titleView = holder.findViewById(android.R.id.title);

		// The cast assumes any view with the title id is a TextView.
		if (titleView != null) {
			((TextView) titleView).setSingleLine(false);
		}
	}
}
