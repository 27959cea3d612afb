/*
 * Shows a seat requirement inside a framed group: an accessible-vehicle icon, an "any" icon for
 * zero or fewer seats, or the seat count as text sized to match the icon. The initial values come
 * from XML attributes and can be changed later through setSeats.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.utils.PreDrawRunner;

/**
 * Contains a seats icon and the number of seats required.
 */
public class SeatsLayout extends FrameLayout {

    private View group;

    private ImageView seatsIcon;

    private TextView seatsText;

    public SeatsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.seats_layout, this);
        group = ViewUtils.findViewIn(this, R.id.group_seats);
        seatsIcon = (ImageView) ViewUtils.findViewIn(this, R.id.image_seats);
        seatsText = (TextView) ViewUtils.findViewIn(this, R.id.text_seats);

        // Attributes are read by position: index 0 is the seat count, default 0 ("any"), index 1
        // the accessible flag, default false; the array is recycled even if setSeats throws.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SeatsLayout);
        try {
            setSeats(attributes.getInt(0, 0), attributes.getBoolean(1, false));
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Sets the number of seats and whether any accessible vehicles are required.
     *
     * @param numberOfSeats <= 0 for "any". >=1 for any number.
     * @param requiresAccessibleVehicle accessible vehicles only.
     */
    public void setSeats(int numberOfSeats, boolean requiresAccessibleVehicle) {
        // The accessible flag wins over any seat count.
        if (requiresAccessibleVehicle) {
            seatsText.setVisibility(View.INVISIBLE);
            seatsIcon.setVisibility(View.VISIBLE);
            seatsIcon.setImageResource(R.drawable.seats_accessible);
        } else {
            if (numberOfSeats <= 0) {
                seatsText.setVisibility(View.INVISIBLE);
                seatsIcon.setVisibility(View.VISIBLE);
                seatsIcon.setImageResource(R.drawable.seats_any);
            } else {
                // The icon is made INVISIBLE, not GONE, so it keeps a laid-out size for the text
                // to copy.
                seatsIcon.setVisibility(View.INVISIBLE);
                seatsText.setVisibility(View.VISIBLE);
                seatsText.setText(String.valueOf(numberOfSeats));
                // The copy of the icon's width and height onto the text is queued through
                // PreDrawRunner instead of run here.
                PreDrawRunner.PreDrawBuilder.of(seatsText)
                        .setAction(new Runnable() {
                            @Override
                            public void run() {
                                seatsText.setWidth(seatsIcon.getWidth());
                                seatsText.setHeight(seatsIcon.getHeight());
                            }
                        })
                        .enableWaitForDraw()
                        .execute();
            }
        }
    }

    public void setBackground(int state) {
        // State 2 picks orange, 3 grey, and every other value, including 0 and 1, the lavender
        // default.
        int id = R.drawable.background_seats_lavender_b;
        switch (state) {
            default:
                break;

            case 2:
                id = R.drawable.background_seats_orange_a;
                break;

            case 3:
                id = R.drawable.background_seats_grey_d;
                break;
        }
        group.setBackgroundResource(id);
    }

}
