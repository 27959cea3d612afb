/*
 * Cycles the texts of several TextSwitchers in lockstep on a Handler tied to a fragment.
 * TextCycleBuilder collects each switcher's texts, colors, sizes and durations through
 * SwitcherEntryBuilder. Its build packs them into slots and merges the durations into one per
 * step. The constructor puts text 0 in every switcher without animation. scheduleNext or restart
 * then queues message 1, and each advance shows the current step in all switchers and queues the
 * next message after that step's duration. The index, the last shown step and the first-run flag
 * carry over between calls, and the cycle stops once the fragment is no longer added.
 */
package com.renmelia.consumer.widgets;

import android.os.Looper;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.utils.WeakHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Handler that animates and cycles the texts of a set of {@link TextSwitcher}s.
 */
public final class TextCycleHandler extends WeakHandler<Fragment> {

    /**
     * One switcher and its three parallel arrays, aligned by index: entry i of texts, colors and
     * textSizes describes the same step, and a null color or size leaves that view's current
     * styling as it is.
     */
    private static class SwitcherSlot {

        TextSwitcher switcher;

        String[] texts;

        Integer[] colors;

        Integer[] textSizes;
    }

    private static final long cycleIntervalMs = TimeUnit.SECONDS.toMillis(4);

    /**
     * Step to show on the next advance; it wraps to 0 after the last entry of durations, so the
     * switcher with the most texts sets the cycle length.
     */
    private int index = 0;

    private SwitcherSlot[] slots = null;

    /**
     * True until the first advance. That call shows nothing, because setupAnimations has already
     * put text 0 on screen without animation.
     */
    private boolean firstRun = true;

    /**
     * -1 means nothing has been shown since a reset, so the next advance always shows its step.
     */
    private int lastShownIndex = -1;

    private CustomerPreferences store;

    // delay for each step, the longest duration any switcher gave for that step
    private long[] durations;

    /**
     * Only build() calls this, and the slots' arrays must already be filled, since setupAnimations
     * reads text 0 of every slot.
     */
    private TextCycleHandler(Fragment fragment, Looper looper, CustomerPreferences store, SwitcherSlot[] slots, long[] durations) {
        super(fragment, looper);
        this.slots = slots;
        this.store = store;
        this.durations = durations;

        // create the animations
        setupAnimations();
    }

    /**
     * One in-set and one out-set are shared by all switchers. The new text slides in from the
     * right while fading in, and the old one slides out to the left while fading out, each over
     * 300 ms.
     */
    private void setupAnimations() {
        TranslateAnimation translateIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet animationSetIn = new AnimationSet(true);
        animationSetIn.addAnimation(translateIn);
        animationSetIn.addAnimation(alphaIn);
        animationSetIn.setDuration(300);
        animationSetIn.setInterpolator(new AccelerateDecelerateInterpolator());
        TranslateAnimation translateOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
        AnimationSet animationSetOut = new AnimationSet(true);
        animationSetOut.addAnimation(translateOut);
        animationSetOut.addAnimation(alphaOut);
        animationSetOut.setDuration(300);
        animationSetOut.setInterpolator(new AccelerateDecelerateInterpolator());
        for (SwitcherSlot slot : slots) {
            slot.switcher.setInAnimation(animationSetIn);
            slot.switcher.setOutAnimation(animationSetOut);
            // Shows text 0 at once, so each switcher is filled before any message arrives.
            showSlot(slot, 0, false);
        }
    }

    /**
     * firstRun stays false after the first advance, so after a restart the next advance shows step
     * 0 again, this time with animation.
     */
    public void restart() {
        reset();
        scheduleNext();
    }

    public void cancelPending() {
        removeMessages(1);
    }

    /**
     * At most one message 1 is queued from here. The first advance comes 1000 ms after this call,
     * and each advance then queues the next one itself.
     */
    public void scheduleNext() {
        if (!hasMessages(1)) {
            sendEmptyMessageDelayed(1, 1000);
        }
    }

    public void reset() {
        // clear the cycle state and any pending message
        index = 0;
        lastShownIndex = -1;
        cancelPending();
    }

    /**
     * Example with durations {2500, 3000}: the first call shows nothing, waits 2500 ms and moves
     * to step 1. The next shows step 1, waits 3000 ms and wraps to 0. The one after shows step 0
     * again. So durations[i] is how long step i stays on screen.
     */
    private void advance() {
        // only show the texts if this index was not shown already
        if (!firstRun && lastShownIndex != index) {
            for (SwitcherSlot slot : slots) {
                // A switcher with fewer texts than there are steps repeats its own list: with 3
                // steps and 2 texts, step 2 shows text 0.
                showSlot(slot, index % slot.texts.length, true);
            }

            lastShownIndex = index;
        }

        firstRun = false;

        // advance the index and reset it to 0 if needed
        sendEmptyMessageDelayed(1, durations[index]);
        index++;
        if (index >= durations.length) {
            index = 0;
        }
    }

    /**
     * Show the text in the given {@link SwitcherSlot}, at the given index.
     * 
     * @param slot
     *            The slot to update.
     * @param slotIndex
     *            Index of the text to show.
     * @param animated
     *            Whether to animate the change.
     */
    private void showSlot(final SwitcherSlot slot, final int slotIndex, boolean animated) {
        final TextSwitcher switcher = slot.switcher;
        // set up the color of the view that will show the text if requested
        final TextView target = (TextView) (animated ? switcher.getNextView() : switcher.getCurrentView());
        if (slot.colors[slotIndex] != null)
            target
                    .setTextColor(slot.colors[slotIndex]);
        // Sizes are applied as raw pixels, not scaled units.
        if (slot.textSizes[slotIndex] != null)
            target.setTextSize(TypedValue.COMPLEX_UNIT_PX, slot.textSizes[slotIndex]);

        if (animated) {
            switcher.setText(slot.texts[slotIndex]);
        } else {
            switcher.setCurrentText(slot.texts[slotIndex]);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // When the fragment is gone or detached, the message is dropped and no next one is queued,
        // so the cycle stops until scheduleNext or restart.
        Fragment fragment = getTarget();
        if (fragment == null || !fragment.isAdded()) {
            return;
        }

        switch (msg.what) {
            case 1:
                advance();
                break;
        }
    }

    /**
     * Collects one switcher's steps. Each addText call adds one entry to each of the four lists,
     * so they stay the same length.
     */
    public static class SwitcherEntryBuilder {

        private List<String> texts = new ArrayList<String>();

        private List<Long> durations = new ArrayList<Long>();

        private List<Integer> colors = new ArrayList<Integer>();
        
        private List<Integer> textSizes = new ArrayList<Integer>();
        
        private TextCycleBuilder owner;

        private SwitcherSlot slot = new SwitcherSlot();

        private SwitcherEntryBuilder(TextCycleBuilder owner, TextSwitcher forSwitcher) {
            this.owner = owner;
            slot.switcher = forSwitcher;
        }

        public SwitcherEntryBuilder addText(String text, long durationMs, @ColorInt Integer textColor, Integer textSize) {
            texts.add(text);
            durations.add(durationMs);
            colors.add(textColor);
            textSizes.add(textSize);
            return this;
        }
    }

    public static class TextCycleBuilder {

        private List<SwitcherEntryBuilder> switchers = new ArrayList<SwitcherEntryBuilder>();

        private Fragment fragment;

        private Looper looper;

        private CustomerPreferences store;

        public TextCycleBuilder(Fragment fragment, Looper looper, CustomerPreferences store) {
            this.fragment = fragment;
            this.looper = looper;
            this.store = store;
        }

        /**
         * The check backs the TextView casts in showSlot, which styles the switcher's current or
         * next child.
         */
        public SwitcherEntryBuilder addSwitcher(TextSwitcher forView) {
            if (forView.getChildCount() != 2 || !(forView.getChildAt(0) instanceof TextView)
                    || !(forView.getChildAt(1) instanceof TextView)) {
                throw new IllegalArgumentException("TextSwitcher must have exactly two TextView children");
            }
            SwitcherEntryBuilder entry = new SwitcherEntryBuilder(this, forView);
            switchers.add(entry);
            return entry;
        }

        /**
         * durations grows to the longest text list, and each step keeps the largest duration any
         * switcher gave for it. Example: A gives {2000, 3000} and B gives {2500}. A makes {2000,
         * 3000}, then B raises step 0, giving {2500, 3000}.
         */
        public TextCycleHandler build() {
            SwitcherSlot[] switcherSlots = new SwitcherSlot[switchers.size()];
            long[] durations = null;
            for (int i = 0; i < switcherSlots.length; i++) {
                SwitcherEntryBuilder switcherBuilder = switchers.get(i);
                switcherSlots[i] = switcherBuilder.slot;
                switcherSlots[i].texts = switcherBuilder.texts.toArray(new String[switcherBuilder.texts.size()]);
                switcherSlots[i].colors = switcherBuilder.colors.toArray(new Integer[switcherBuilder.colors.size()]);
                switcherSlots[i].textSizes = switcherBuilder.textSizes.toArray(new Integer[switcherBuilder.textSizes.size()]);
                if (durations == null) {
                    durations = new long[switcherSlots[i].texts.length];
                }
                if (durations.length < switcherSlots[i].texts.length) {
                    // Arrays.copyOf pads the new steps with 0, which the max below then
                    // overwrites.
                    durations = Arrays.copyOf(durations, switcherSlots[i].texts.length);
                }
                for (int j = 0; j < switcherBuilder.durations.size(); j++) {
                    durations[j] = Math.max(durations[j], switcherBuilder.durations.get(j).longValue());
                }
            }
            return new TextCycleHandler(fragment, looper, store, switcherSlots, durations);
        }
    }
}
