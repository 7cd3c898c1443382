/*
 * Picks one of fifteen quickstart layouts by page index and inflates it. The last page also wires
 * a button back to the HeartRate activity. The index comes from the constructor and goes into the
 * saved state. onCreateView reads it back whenever a saved state is present.
 */
package com.misania.tachl.tensiontamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The lint check is suppressed because the page index comes through the constructor instead of
 * fragment arguments. It is kept in the saved state, from which the empty constructor restores it.
 */
@SuppressLint("ValidFragment")
public class QuickstartFragment extends Fragment {
	/**
	 * Page index; 0 to 14 map to layouts, and any other value leaves the fragment with no view.
	 */
	private int pos = 0;

	public QuickstartFragment() {
	}

	public QuickstartFragment(int position) {
		pos = position;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the key "pos", which onCreateView reads back, so both keys must stay the
		// same.
		outState.putInt("pos", pos);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

	// Inflate the layout for this fragment
	View view = null;
	// A saved value overrides the constructor's. For example, a page rebuilt after rotation starts
	// at pos 0 from the empty constructor, and a saved 7 switches it to quickstart8.
	if (savedInstanceState != null)
		pos = savedInstanceState.getInt("pos");
	// Case n inflates layout quickstart(n + 1), so adding a page needs both a new case and a new
	// layout.
	switch (pos) {
	case 0:
		view = inflater.inflate(R.layout.quickstart1, container, false);
		break;
	case 1:
		view = inflater.inflate(R.layout.quickstart2, container, false);
		break;
	case 2:
		view = inflater.inflate(R.layout.quickstart3, container, false);
		break;
	case 3:
		view = inflater.inflate(R.layout.quickstart4, container, false);
		break;
	case 4:
		view = inflater.inflate(R.layout.quickstart5, container, false);
		break;
	case 5:
		view = inflater.inflate(R.layout.quickstart6, container, false);
		break;
	case 6:
		view = inflater.inflate(R.layout.quickstart7, container, false);
		break;
	case 7:
		view = inflater.inflate(R.layout.quickstart8, container, false);
		break;
	case 8:
		view = inflater.inflate(R.layout.quickstart9, container, false);
		break;
	case 9:
		view = inflater.inflate(R.layout.quickstart10, container, false);
		break;
	case 10:
		view = inflater.inflate(R.layout.quickstart11, container, false);
		break;
	case 11:
		view = inflater.inflate(R.layout.quickstart12, container, false);
		break;
	case 12:
		view = inflater.inflate(R.layout.quickstart13, container, false);
		break;
	case 13:
		view = inflater.inflate(R.layout.quickstart14, container, false);
		break;
	case 14:
		// Only this last page gets a home button.
		view = inflater.inflate(R.layout.quickstart15, container, false);
		Button mButton = (Button) view
				.findViewById(R.id.homebtn);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity current = QuickstartFragment.this.getActivity();
				Intent intent = new Intent(current, HeartRate.class);
				// With CLEAR_TOP, an existing HeartRate instance in the task is brought forward
				// and the activities above it are finished, instead of a second copy being
				// stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				current.startActivity(intent);
			}
		});
		break;
	// A null view means the fragment shows nothing for an out-of-range index.
	default:
		view = null;
		break;
	} // end switch

	return view;
}
}
