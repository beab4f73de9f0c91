/*
 * Shows the wfinfo layout as a screen whose only action is its Done button, which closes this
 * activity.
 */
package com.wf.wellsfargomobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class WFInfo extends Activity {

	private View.OnClickListener clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// Compares by identity because the listener is attached to the Done button alone.
			if (v == doneButton) {
				finish();
			}
		}
	};

	private Button doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfinfo);
		
		doneButton = (Button)findViewById(R.id.infoDone);
		doneButton.setOnClickListener(clickHandler);
	}
}
