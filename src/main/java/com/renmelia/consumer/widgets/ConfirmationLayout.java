/*
 * Banner with a message and an action button whose Checkable state sets its look. Checked aligns
 * the message left with a margin and shows the button; unchecked centres the message and hides the
 * button; the checked flag is also added to the drawable state. showTemporarily applies a state,
 * slides the banner in and lifts an optional dependant view by the banner's height, then a
 * runnable posted 2000 ms later slides both back. cancelHide and detaching drop that pending
 * runnable. The message and button are looked up in onFinishInflate, so setChecked and the setters
 * need inflation to have finished.
 */
package com.renmelia.consumer.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class ConfirmationLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

    private boolean checked;

    private TextView messageView;
    private Button actionButton;

    /**
     * Held weakly so this banner does not keep the other view alive. If that view has been
     * collected, the banner animates alone.
     */
    private WeakReference<View> dependantView;

    public ConfirmationLayout(Context context) {
        super(context);
    }

    public ConfirmationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        messageView = (TextView) ViewUtils.findViewIn(this, R.id.message);
        actionButton = (Button) ViewUtils.findViewIn(this, R.id.button_action);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for state_checked.
        final int[] drawableStates = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableStates, CHECKED_STATE);
        }
        return drawableStates;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;

        // Update message layout
        messageView.setGravity(checked ? Gravity.LEFT | Gravity.CENTER_VERTICAL
                : Gravity.CENTER);
        messageView.setPadding(checked ? getResources().getDimensionPixelSize(R.dimen.material_margin) : 0,
                0, 0, 0);

        // Update action button
        actionButton.setVisibility(checked ? LinearLayout.VISIBLE : LinearLayout.GONE);

        // Rebuilds the drawable state through onCreateDrawableState so state selectors pick up the
        // new value.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setActionButtonText(int resId) {
        actionButton.setText(resId);
    }

    public void setActionButtonListener(OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(hideRunnable);
    }

    public void setDependantView(View view) {
        if (view == null) {
            dependantView = null;
        } else {
            dependantView = new WeakReference<View>(view);
        }
    }

    public void showTemporarily(boolean checked) {
        // Hide again in 2 seconds
        removeCallbacks(hideRunnable);

        setChecked(checked);
        animateDependantView(true);

        // The pending hide was removed first, so calling again within 2000 ms restarts the
        // countdown instead of hiding early.
        postDelayed(hideRunnable, 2000);
    }

    public void cancelHide() {
        removeCallbacks(hideRunnable);
    }

    /**
     * Only reverses the slide; the checked state is left as it is.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            animateDependantView(false);
        }
    };

    private void animateDependantView(boolean authorized) {

        View view = dependantView != null ? dependantView.get() : null;

        if (authorized) {
            ViewAnimations.slideUpFromTop(this, 250, false, null);
            if (view != null) {
                // Target y is the view's layout top minus the banner height; for example, top 300
                // and height 80 give y 220. The hide branch returns the view to its layout top.
                ObjectAnimator moveUp = ObjectAnimator.ofFloat(view, "y", view.getTop() - getHeight());
                moveUp.setDuration(250);
                moveUp.setInterpolator(new AccelerateDecelerateInterpolator());
                moveUp.start();
            }
        } else {
            ViewAnimations.slideDownFromTop(this, 250, true, false, null);
            if (view != null) {
                ObjectAnimator moveDown = ObjectAnimator.ofFloat(view, "y", view.getTop());
                moveDown.setDuration(250);
                moveDown.setInterpolator(new AccelerateDecelerateInterpolator());
                moveDown.start();
            }
        }
    }

}
