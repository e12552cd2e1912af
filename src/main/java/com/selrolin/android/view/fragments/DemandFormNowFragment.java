/*
 * Uses the same booking summary form as its parent but hides the whereContainer section, whether
 * the parent inflates a new view or returns the cached one.
 */
package com.selrolin.android.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrolin.android.R;

public class DemandFormNowFragment extends DemandFormFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = super.onCreateView(inflater, container, savedInstanceState);

		if (view != null)
		{
			view.findViewById(R.id.whereContainer).setVisibility(View.GONE);
		}

		return view;
	}
}
