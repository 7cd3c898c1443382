/*
 * Menu screen whose four buttons each start CumulativeProgress with a duration extra of day, week,
 * month or all. onCreate registers the activity itself as the click listener for each button.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

public class Graphs extends Activity implements View.OnClickListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graphs);

		setClick(R.id.cumul_day_btn);
		setClick(R.id.cumul_week_btn);
		setClick(R.id.cumul_month_btn);
		setClick(R.id.cumul_all_btn);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.graphs, menu);
		return true;
	}

	public void onClick(View v) {
		int selection = v.getId();
		Intent next = new Intent(this, CumulativeProgress.class);
		switch (selection){
		case R.id.cumul_day_btn: {
			next.putExtra("duration", "day");
			break;
		}
		case R.id.cumul_week_btn: {
			next.putExtra("duration", "week");
			break;
		}
		case R.id.cumul_month_btn: {
			next.putExtra("duration", "month");
			break;
		}
		case R.id.cumul_all_btn: {
			next.putExtra("duration", "all");
			break;
		}
		// Unmatched ids fall back to week, the same default CumulativeProgress applies.
		default: {
			next.putExtra("duration", "week");
			break;
		}
		}
		startActivity(next);
	}

	/**
	 * Casts the view and attaches this activity as its listener, so the id must name a Button in
	 * the graphs layout.
	 */
	private void setClick(int button) {
        Button btn = (Button)findViewById(button);
		btn.setOnClickListener(this);
	}

}
