/*
 * Full-screen dialog that cannot be cancelled and offers a single action: open an external app
 * when the helper finds it installed, or else its store page.
 */
package com.renmelia.consumer.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.MyTaxiHelper;

public class MigratedBlockedDialogFragment extends HailoDialogFragment  {

	@Override
	protected int getLayoutResId() {
		return R.layout.migration_blocked_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Title-less black full-screen theme, set in onCreate so it applies before the dialog is
		// built.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		// The dialog already exists here because DialogFragment builds it before inflating the
		// view; the transparent background lets the layout show through.
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getDialog().setCancelable(false);
		// Both the dialog and the fragment are made non-cancellable, so neither back nor outside
		// taps close it.
		setCancelable(false);

		TextView tv = (TextView)root.findViewById(R.id.install_open_mytaxi);
		tv.setText(MyTaxiHelper.isMyTaxiInstalled(app) ? R.string.open_my_taxi : R.string.install_my_taxi);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Installation is checked again on each tap, since the app may be installed while
				// the dialog is showing.
				if (MyTaxiHelper.isMyTaxiInstalled(app)) {
					MyTaxiHelper.openMyTaxi(app);
				} else {
					MyTaxiHelper.openMyTaxiInStore(app);
				}
			}
		});
		return root;
	}
	
	

}
