/*
 * Shows a hint bubble over the previous screen, with its tip on an anchor point, configured
 * entirely through intent extras that CoachMarkBuilder writes and onCreate reads. The builder
 * derives the anchor from a view's screen position; the activity picks a background drawable by
 * location and colour, then, once the bubble has been measured, sets its margins so the tip lands
 * on the anchor, clamped to the material margin. Tapping the bubble finishes with RESULT_OK and
 * dismiss reason 1, tapping the background with reason 0. Fade transitions play on entry and exit.
 */
package com.renmelia.consumer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.ResourceUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.utils.PreDrawRunner;

public class CoachMarkActivity extends BaseActivity {

	/**
	 * TOP locations place the bubble above the anchor with a downward-pointing background; BOTTOM
	 * locations place it below with an upward-pointing one.
	 */
	public static enum CoachMarkLocation {
		TOP_LEFT, TOP_CENTERED, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTERED, BOTTOM_RIGHT
	}

	/**
	 * GREEN only changes the drawable for BOTTOM_CENTERED; every other location uses the same
	 * image for both colours.
	 */
	public static enum CoachMarkColor {
		BLUE, GREEN
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coachmark_layout);

		final Intent intent = getIntent();

		// -1 means no resource id; a resource id extra takes precedence over the plain string
		// extra for the same line.
		final int textFirstLineId = intent.getIntExtra("coach_mark_text_first_line_id", -1);
		final int textSecondLineId = intent.getIntExtra("coach_mark_text_second_line_id", -1);

		final String textFirstLine;
		final String textSecondLine;
		if (textFirstLineId != -1) {
			textFirstLine = getString(textFirstLineId);
		} else {
			textFirstLine = intent.getStringExtra("coach_mark_text_first_line");
		}
		if (textSecondLineId != -1) {
			textSecondLine = getString(textSecondLineId);
		} else {
			textSecondLine = intent.getStringExtra("coach_mark_text_second_line");
		}

		final TextView textViewFirstLine = (TextView) findView(R.id.text_first_line);
		final TextView textViewSecondLine = (TextView) findView(R.id.text_second_line);

		// A null or empty line hides its text view rather than leaving a blank row.
		textViewFirstLine.setVisibility(TextUtils.isEmpty(textFirstLine) ? View.GONE : View.VISIBLE);
		textViewSecondLine.setVisibility(TextUtils.isEmpty(textSecondLine) ? View.GONE : View.VISIBLE);
		textViewFirstLine.setText(textFirstLine);
		textViewSecondLine.setText(textSecondLine);

		final ViewGroup viewGroupText = (ViewGroup) findView(R.id.coachmark_text_layout);

		CoachMarkColor marksColor = CoachMarkColor.BLUE;

		// Without the extra the colour stays BLUE.
		if (intent.hasExtra("coach_mark_type")) {
			marksColor = (CoachMarkColor) intent.getSerializableExtra("coach_mark_type");
		}

		final CoachMarkLocation location = (CoachMarkLocation) intent.getSerializableExtra("coach_mark_location");

		// Without a location the screen finishes at once, with no result set and no listeners
		// attached.
		if (location == null) {
			finish();
		} else {
			//@formatter:off
			switch (location) {
				case TOP_LEFT: viewGroupText.setBackgroundResource(R.drawable.img_coachmark_down_left);
					break;
				case TOP_CENTERED: viewGroupText.setBackgroundResource(R.drawable.img_coachmark_down_center);
					break;
				case TOP_RIGHT: viewGroupText.setBackgroundResource(R.drawable.img_coachmark_down_right);
					break;
				case BOTTOM_LEFT: viewGroupText.setBackgroundResource(R.drawable.img_coachmark_up_left);
					break;
				case BOTTOM_CENTERED: 
					viewGroupText.setBackgroundResource(marksColor == CoachMarkColor.GREEN ? 
							R.drawable.img_coachmark_up_center_green 
							: R.drawable.img_coachmark_up_center);
					break;
				case BOTTOM_RIGHT: viewGroupText.setBackgroundResource(R.drawable.img_coachmark_up_right);
					break;
			}
			//@formatter:on

			// Position the coach mark once its size is known
			PreDrawRunner.PreDrawBuilder.of(viewGroupText)
					.setAction(new Runnable() {

						@Override
						public void run() {
							// Runs once the bubble has been laid out, so getWidth and getHeight
							// are its real size; a missing anchor extra reads as 0.
							final int anchorX = intent.getIntExtra("coach_mark_anchor_x", 0);
							final int anchorY = intent.getIntExtra("coach_mark_anchor_y", 0);

							final Resources resources = getResources();
							final DisplayMetrics metrics = resources.getDisplayMetrics();
							final int distanceTipToEdge = resources.getDimensionPixelSize(R.dimen.coachmark_distance_tip_to_edge);
							final int materialMargin = resources.getDimensionPixelSize(R.dimen.material_margin);

							final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewGroupText.getLayoutParams();

							switch (location) {
								case TOP_CENTERED:
									// Centres the bubble on the anchor and puts its bottom edge at
									// it: anchorX 500 and width 300 give leftMargin 350.
									params.leftMargin = anchorX - viewGroupText.getWidth() / 2;
									params.topMargin = anchorY - viewGroupText.getHeight();
									break;
								case TOP_LEFT:
									// The tip sits distanceTipToEdge from the bubble's left edge:
									// anchorX 100 and distance 40 give leftMargin 60.
									params.leftMargin = anchorX - distanceTipToEdge;
									params.topMargin = anchorY - viewGroupText.getHeight();
									break;
								case TOP_RIGHT:
									// The tip sits distanceTipToEdge from the right edge: anchorX
									// 900, width 300 and distance 40 give leftMargin 640.
									params.leftMargin = anchorX - viewGroupText.getWidth() + distanceTipToEdge;
									params.topMargin = anchorY - viewGroupText.getHeight();
									break;
								case BOTTOM_CENTERED:
									params.leftMargin = anchorX - viewGroupText.getWidth() / 2;
									params.topMargin = anchorY;
									break;
								case BOTTOM_LEFT:
									params.leftMargin = anchorX - distanceTipToEdge;
									params.topMargin = anchorY;
									break;
								case BOTTOM_RIGHT:
									params.leftMargin = anchorX - viewGroupText.getWidth() + distanceTipToEdge;
									params.topMargin = anchorY;
									break;
							}

							// If the bubble would start left of the margin it is pinned there, and
							// its right edge is held at distanceTipToEdge past the anchor: width
							// 1080, anchorX 100, distance 40 and margin 48 give rightMargin 940.
							if (params.leftMargin < materialMargin) {
								params.leftMargin = materialMargin;
								params.rightMargin = metrics.widthPixels - (anchorX + distanceTipToEdge);
							}

							// On every path the right margin is raised to at least the material
							// margin.
							params.rightMargin = Math.max(params.rightMargin, materialMargin);

							viewGroupText.setLayoutParams(params);
						}

					})
					.enableWaitForDraw()
					.execute();

			viewGroupText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 1: dismissed by tapping the coach mark itself
					setResult(Activity.RESULT_OK, new Intent().putExtra("extra_key_dismiss_reason", 1));
					finish();
				}
			});

			findView(R.id.background_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 0: dismissed by tapping the background
					setResult(Activity.RESULT_OK, new Intent().putExtra("extra_key_dismiss_reason", 0));
					finish();
				}
			});
		}
	}

	@Override
	protected void onBeforeResume() {
		// The bubble fades in while the screen underneath stays in place; onBeforePause does the
		// reverse on exit.
		overridePendingTransition(R.anim.activity_fade_in, R.anim.hold);
	}

	@Override
	protected void onBeforePause() {
		overridePendingTransition(R.anim.hold, R.anim.activity_fade_out);
	}

	public static class CoachMarkBuilder {

		private Context context;
		private String firstLine;
		private String secondLine;
		private int firstLineId;
		private int secondLineId;
		private int anchorX;
		private int anchorY;
		private CoachMarkLocation location;
		private CoachMarkColor color;

		/**
		 * A null location falls back to TOP_CENTERED; colour defaults to BLUE and -1 marks both
		 * text ids as unset. Only the application context is kept.
		 */
		private CoachMarkBuilder(@NonNull Context context, @NonNull CoachMarkLocation loc) {
			this.context = context.getApplicationContext();
			location = CoachMarkLocation.TOP_CENTERED;
			color = CoachMarkColor.BLUE;
			firstLineId = -1;
			secondLineId = -1;

			if (loc != null) {
				location = loc;
			}
		}

		public static CoachMarkBuilder forView(@NonNull View view, @NonNull CoachMarkLocation location) {
			CoachMarkBuilder builder = new CoachMarkBuilder(view.getContext(), location);

			final int[] screenLocation = ViewUtils.screenLocation(view);

			// The anchor is the horizontal centre and top edge of the view, shifted up by the
			// status bar height: a view at screen (200, 600) with width 100 and a 72-pixel status
			// bar gives (250, 528).
			int anchorX = screenLocation[0] + view.getWidth() / 2;
			int anchorY = screenLocation[1] - ResourceUtils.getStatusBarHeight(view.getContext());

			switch (builder.location) {
				case BOTTOM_CENTERED: // Fallthrough
				case BOTTOM_LEFT: // Fallthrough
				case BOTTOM_RIGHT:
					// Bottom locations point at the view's lower edge, so a 48-pixel-high view
					// moves the anchor from 528 to 576.
					anchorY += view.getHeight();
					break;
				default:
					break;
			}

			return builder.setAnchor(anchorX, anchorY);
		}

		public CoachMarkBuilder setAnchor(int x, int y) {
			anchorX = x;
			anchorY = y;
			return this;
		}

		public CoachMarkBuilder setFirstLine(String textFirstLine) {
			this.firstLine = textFirstLine;
			return this;
		}

		public CoachMarkBuilder setColor(@Nullable CoachMarkColor marksColor) {
			if (marksColor != null) {
				this.color = marksColor;
			}
			return this;
		}

		public Intent build() {
			final Intent intent = new Intent(context, CoachMarkActivity.class);
			intent.putExtra("coach_mark_location", location);
			intent.putExtra("coach_mark_anchor_x", anchorX);
			intent.putExtra("coach_mark_anchor_y", anchorY);
			// Empty strings and unset ids are left out, so the activity falls back to the other
			// source or hides the line.
			if (!TextUtils.isEmpty(firstLine)) {
				intent.putExtra("coach_mark_text_first_line", firstLine);
			}
			if (!TextUtils.isEmpty(secondLine)) {
				intent.putExtra("coach_mark_text_second_line", secondLine);
			}
			if (firstLineId != -1) {
				intent.putExtra("coach_mark_text_first_line_id", firstLineId);
			}
			if (secondLineId != -1) {
				intent.putExtra("coach_mark_text_second_line_id", secondLineId);
			}
			// The colour is always written, so intents from this builder always carry the extra
			// the activity checks for.
			intent.putExtra("coach_mark_type", color);
			return intent;
		}

	}

}
