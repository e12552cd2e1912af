/*
 * Base fragment that records a screen view in the application's analytics tracker, named after the
 * concrete subclass, such as SummaryFragment. It does nothing without a tracker and needs an
 * attached activity whose application is an AlphaTaxiApplication.
 */
package com.selrolin.android.view.fragments;

import androidx.fragment.app.Fragment;

import com.selrolin.android.view.AlphaTaxiApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TrackedFragment extends Fragment {

	public void doTrack() {

		AlphaTaxiApplication application = (AlphaTaxiApplication) getActivity().getApplication();

		Tracker defaultTracker = application.getDefaultTracker();

		if (defaultTracker != null) {

			defaultTracker.setScreenName(getClass().getSimpleName());

			defaultTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
}
