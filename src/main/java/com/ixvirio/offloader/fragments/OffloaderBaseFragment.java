package com.ixvirio.offloader.fragments;

import android.support.v4.app.Fragment;

/**
 * Base class of the offloader's pager pages that are not plain support Fragments.
 */
public class OffloaderBaseFragment extends Fragment {

	public OffloaderBaseFragment() {
	}
}
