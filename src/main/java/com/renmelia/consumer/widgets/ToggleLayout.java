/*
 * Lays out a header, content and footer found by ids given as attributes. A header click flips a
 * collapsed flag, which hides or shows the content and swaps the footer background. A listener
 * hears opening and closing while layout transitions run, or only opened and closed when the
 * animate_layout_changes resource is false. The flag survives state saving through SavedState.
 */
package com.renmelia.consumer.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renmelia.consumer.R;
import com.renmelia.utils.FileLogger;

public class ToggleLayout extends LinearLayout {
	/**
	 * Every callback has an empty body, so a subclass overrides only the events it needs.
	 */
	public static class OnToggleListener {
		public void onOpening() {
		}

		public void onOpened() {
		}

		public void onClosing() {
		}

		public void onClosed() {
		}
	}

	/**
	 * Carries the collapsed flag through state saving, written as a single byte that is 1 when
	 * collapsed.
	 */
	private static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(final Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};

		private boolean collapsed;

		SavedState(final Parcelable superState, boolean collapsed) {
			super(superState);
			this.collapsed = collapsed;
		}

		private SavedState(final Parcel source) {
			super(source);
			this.collapsed = source.readByte() == 1;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			dest.writeByte((byte) (this.collapsed ? 1 : 0));
		}

		public boolean isCollapsed() {
			return collapsed;
		}
	}

	private View header;
	private int headerId;
	private View content;
	private int contentId;
	private View footer;
	private int footerId;

	private int openBackgroundRes;
	private int closedBackgroundRes;
	private boolean collapsed;

	private OnToggleListener listener;

	public ToggleLayout(Context context) {
		this(context, null);
	}

	public ToggleLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle, 0);

		setupTransitions();
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleLayout, defStyle, defStyleRes);

		try {
			// A missing id defaults to -1, which onFinishInflate treats as absent; without the
			// boolean attribute the layout starts collapsed.
			headerId = a.getResourceId(0, -1);
			contentId = a.getResourceId(1, -1);
			footerId = a.getResourceId(2, -1);
			closedBackgroundRes = a.getResourceId(3, -1);
			openBackgroundRes = a.getResourceId(4, -1);
			collapsed = a.getBoolean(5, true);
		} finally {
			a.recycle();
		}
	}

	private void setupTransitions() {
		if (getResources().getBoolean(R.bool.animate_layout_changes)) {
			LayoutTransition transitioner = new LayoutTransition();
			setLayoutTransition(transitioner);
			transitioner.addTransitionListener(new LayoutTransition.TransitionListener() {

				@Override
				public void startTransition(LayoutTransition transition, ViewGroup container,
						View view, int transitionType) {
					// A child appearing or disappearing marks the start of a toggle, and the
					// CHANGE transitions that move the other children mark its end. collapsed has
					// already been flipped by then, so the listener hears the new state.
					if (transitionType == LayoutTransition.DISAPPEARING
							|| transitionType == LayoutTransition.APPEARING) {
						notifyListener(true);
					}
				}

				@Override
				public void endTransition(LayoutTransition transition, ViewGroup container, View view,
						int transitionType) {
					if (transitionType == LayoutTransition.CHANGE_DISAPPEARING
							|| transitionType == LayoutTransition.CHANGE_APPEARING) {
						notifyListener(false);
					}
				}

			});
		} else {
			setLayoutTransition(null);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Ids are resolved here because the children exist only once inflation finishes.
		if (headerId != -1) {
			header = findViewById(headerId);
			header.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without content nothing toggles. The flag flips before refreshViews so that
					// the transitions and notifyListener see the new state, and without animations
					// the end event fires at once, before the views change.
					if (content != null) {
						collapsed = !collapsed;

						if (!getResources().getBoolean(R.bool.animate_layout_changes)) {
							notifyListener(false);
						}

						refreshViews();
					}
				}
			});
		}

		if (contentId != -1) {
			content = findViewById(contentId);
			// Applies the inflated collapsed value, so the content starts hidden or shown to match
			// it.
			updateContent();
		}

		if (footerId != -1) {
			footer = findViewById(footerId);
			updateFooter();
		}
	}

	public void setListener(OnToggleListener listener) {
		this.listener = listener;
	}

	/**
	 * Maps animating and collapsed to one callback: animating gives onClosing or onOpening,
	 * otherwise onClosed or onOpened, and each call is logged.
	 */
	private void notifyListener(boolean animating) {
		if (this.listener != null) {
			if (animating) {
				if (collapsed) {
					FileLogger.logDebug("ToggleLayout", "onToggleLayoutClosing");
					this.listener.onClosing();
				} else {
					FileLogger.logDebug("ToggleLayout", "onToggleLayoutOpening");
					this.listener.onOpening();
				}
			} else {
				if (collapsed) {
					FileLogger.logDebug("ToggleLayout", "onToggleLayoutClosed");
					this.listener.onClosed();
				} else {
					FileLogger.logDebug("ToggleLayout", "onToggleLayoutOpened");
					this.listener.onOpened();
				}
			}
		}
	}

	private void refreshViews() {
		updateContent();
		updateFooter();
	}

	private void updateContent() {
		if (content != null) {
			content.setVisibility(collapsed ? GONE : VISIBLE);
		}
	}

	private void updateFooter() {
		if (footer != null) {
			// A collapsed layout shows the resource from attribute index 4, and an open one shows
			// the resource from index 3.
			footer.setBackgroundResource(collapsed ? openBackgroundRes : closedBackgroundRes);
		}
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	/**
	 * Does not call notifyListener itself; listener events come only from layout transitions, when
	 * those are enabled.
	 */
	public void collapse() {
		collapsed = true;
		refreshViews();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		return new SavedState(superState, collapsed);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Restores the flag after the superclass state and applies it again to the content and
		// footer.
		SavedState ss = (SavedState) state;

		super.onRestoreInstanceState(((SavedState) state).getSuperState());

		collapsed = ss.isCollapsed();
		refreshViews();
	}
}
