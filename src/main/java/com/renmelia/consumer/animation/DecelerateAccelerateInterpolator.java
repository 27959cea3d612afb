/*
 * Maps animation progress onto an S-shaped curve that moves fast at both ends and slowly in the
 * middle, passing exactly through 0.5 at the halfway point.
 */
package com.renmelia.consumer.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class DecelerateAccelerateInterpolator implements Interpolator {

  public DecelerateAccelerateInterpolator() {
  }

  public DecelerateAccelerateInterpolator(Context context, AttributeSet attrs) {
  }

  /**
   * For example, an input of 0.25 gives 0.375 and an input of 0.75 gives 0.625.
   */
  @Override
  public float getInterpolation(float input) {
    // Decelerate through the first half, accelerate through the second half
    return (input < 0.5)
      ? (float) (1.0 - Math.pow(1.0 - 2 * input, 2.0)) / 2
        : (float) Math.pow(2 * (input - 0.5), 2.0) / 2 + 0.5F;
  }
}
