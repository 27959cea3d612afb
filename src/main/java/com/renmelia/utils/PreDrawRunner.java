package com.renmelia.utils;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs an action once a view has a size: at once when it is already laid out, otherwise just
 * before its next draw. With waitForDraw the action always waits for the next draw.
 */
public final class PreDrawRunner implements ViewTreeObserver.OnPreDrawListener {

    private final View view;
    private final Runnable action;

    private PreDrawRunner(View view, Runnable action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        action.run();
        return true;
    }

    /**
     * Sets up one run: PreDrawBuilder.of(view).setAction(action).enableWaitForDraw().execute().
     */
    public static final class PreDrawBuilder {

        private final View view;
        private Runnable action;
        private boolean waitForDraw;

        private PreDrawBuilder(View view) {
            this.view = view;
        }

        public static PreDrawBuilder of(View view) {
            return new PreDrawBuilder(view);
        }

        public PreDrawBuilder setAction(Runnable action) {
            this.action = action;
            return this;
        }

        public PreDrawBuilder enableWaitForDraw() {
            waitForDraw = true;
            return this;
        }

        /**
         * Does nothing without an action.
         */
        public void execute() {
            if (action == null) {
                return;
            }
            if (!waitForDraw && view.getWidth() > 0 && view.getHeight() > 0 && !view.isLayoutRequested()) {
                action.run();
            } else {
                view.getViewTreeObserver().addOnPreDrawListener(new PreDrawRunner(view, action));
            }
        }
    }
}
