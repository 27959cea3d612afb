/*
 * Shows a tip selector of four inflated text views: the first three hold the current city's tip
 * percentages, and the fourth is an Other entry. A click on a percentage selects it and notifies
 * the listener, while a click on the Other entry only notifies. selectPercent highlights exactly
 * one tip and relabels the Other entry.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityRegistry;

public class TipsLayout extends LinearLayout {
	public OnPercentChangeListener listener;

	private TextView[] tips;

	public TipsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.tips_bar, this);

		tips = new TextView[] { (TextView) findViewById(R.id.tip0), (TextView) findViewById(R.id.tip1),
				(TextView) findViewById(R.id.tip2), (TextView) findViewById(R.id.tip3) };

		refreshTips();

		tips[3].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onOtherSelected();
				}
			}
		});
	}

	public void refreshTips() {
		// Needs at least three percentages, one for each fixed tip; in the layout editor the
		// registry is not queried and fixed values are shown instead.
		int[] tipPercentages;
		if (!isInEditMode()) {
			tipPercentages = CityRegistry.getInstance((HailoApplication) getContext().getApplicationContext())
					.getTipPercentages();
		} else {
			tipPercentages = new int[] { 10, 15, 20 };
		}

		for (int i = 0; i < tips.length - 1; i++) {
			tips[i].setOnClickListener(new PercentClickListener(tipPercentages[i]));
			tips[i].setText(tipPercentages[i] + "%");
		}
	}

	private class PercentClickListener implements OnClickListener {
		private int percent;

		PercentClickListener(int percent) {
			this.percent = percent;
		}

		@Override
		public void onClick(View tip) {
			// A click on the tip that is already selected is ignored, so the listener hears only
			// of changes.
			if (!tip.isSelected()) {

				selectPercent(this.percent);

				if (listener != null) {
					listener.onPercentSelected(this.percent);
				}
			}
		}

	}

	public void setOnPercentChangeListener(OnPercentChangeListener listener) {
		this.listener = listener;
	}

	public interface OnPercentChangeListener {
		void onPercentSelected(int percent);

		void onOtherSelected();
	}

	public void setTipPercentage(int percent) {
		selectPercent(percent);
	}

	private void selectPercent(int percent) {
		int[] percentages = CityRegistry.getInstance((HailoApplication) getContext().getApplicationContext())
				.getTipPercentages();

		// A percent that is not in the list leaves i equal to the list length, which is index 3,
		// the Other tip, when there are three percentages. Example: with the list 10, 15, 20,
		// percent 12 selects Other, which then reads 12% and shows a pencil icon. Percent 15
		// selects the second tip, and Other shows its plain label with no icon.
		int i = 0;
		for (; i < percentages.length; i++) {
			if (percentages[i] == percent) {
				break;
			}
		}

		highlightTip(tips[i]);

		tips[tips.length - 1].setText(i == percentages.length ? percent + "%" : getContext().getString(
				R.string.other));
		tips[tips.length - 1].setCompoundDrawablesWithIntrinsicBounds(0, 0, i == percentages.length ? R.drawable.icon_pencil_edit
				: 0, 0);
	}

	private void highlightTip(TextView tip) {
		for (int i = 0; i < tips.length; i++) {
			tips[i].setSelected(tips[i] == tip);
		}
	}
}
