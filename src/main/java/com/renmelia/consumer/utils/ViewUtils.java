package com.renmelia.consumer.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.entities.HailoGeocodeAddress;

import java.util.ArrayList;
import java.util.List;

public final class ViewUtils {
    /**
     * Filled from the first activity that shows a toast and not re-read while it stays positive.
     */
    private static int screenHeight;

    /**
     * Find a View in Activity by its resource id
     * 
     * @return the View, or <code>null</code> if <code>viewId</code> is
     *         negative
     */
    public static <T extends View> T findActivityView(final Activity activity, final int viewId) {
        // The cast is unchecked, so a wrong T only fails with ClassCastException where the caller
        // assigns the result.
        return viewId < 0 ? null : (T) activity.findViewById(viewId);
    }

    /**
     * Find a View within a View by its resource id
     * 
     * @return the View, or <code>null</code> if <code>resourceId</code> is
     *         negative
     */
    public static <T extends View> T findViewIn(View v, final int resourceId) {
        return resourceId < 0 ? null : (T) v.findViewById(resourceId);
    }

    /**
     * @param base
     *            The base view within which the point is relative
     * @param view
     *            the view
     * @param relativeX
     *            the X coordinate within the base view
     * @param relativeY
     *            the Y coordinate within the base view
     * 
     * @return 'true' if the point falls within 'view', otherwise 'false'
     */
    public static boolean isWithinView(final View base, final View view, int relativeX,
            int relativeY) {
        final int[] viewOffset = new int[] {
                0, 0
        };
        view.getLocationOnScreen(viewOffset);
        final int[] baseOffset = new int[] {
                0, 0
        };
        base.getLocationOnScreen(baseOffset);

        // Moves the point from base coordinates to screen coordinates so it can be compared with
        // the view's screen position.
        relativeX += baseOffset[0];
        relativeY += baseOffset[1];

        // The left and top edges count as inside and the right and bottom edges do not, so x equal
        // to left plus width is outside.
        if (relativeX < viewOffset[0] || relativeX >= viewOffset[0] + view.getWidth())
            return false;

        if (relativeY < viewOffset[1] || relativeY >= viewOffset[1] + view.getHeight())
            return false;

        return true;
    }

    /**
     * Create and return a string describing the MotionEvent.
     */
    public static String describeMotionEvent(MotionEvent ev) {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (ev != null) {
            sb.append("action=");
            switch (MotionEventCompat.getActionMasked(ev)) {
                case MotionEvent.ACTION_DOWN: {
                    sb.append("ACTION_DOWN");
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    sb.append("ACTION_UP");
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    sb.append("ACTION_CANCEL");
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    sb.append("ACTION_MOVE");
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    sb.append("ACTION_POINTER_DOWN");
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    sb.append("ACTION_POINTER_UP");
                    break;
                }
                default: {
                    // Label for any masked action not listed above.
                    sb.append("ACTION_YAWN_YAWN");
                }
            }

            sb.append(" (" + ev.getX() + "," + ev.getY() + ")");
            sb.append(" actionIndex=").append(ev.getActionIndex());
        } else {
            sb.append("MotionEvent is null.");
        }
        sb.append("}");

        return sb.toString();
    }

    public static boolean rectContains(final Rect r, final int x, final int y) {
        // Unlike isWithinView, all four edges count as inside.
        return r.left <= x && x <= r.right && r.top <= y && y <= r.bottom;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(16)
    public static void setBackgroundCompat(final View view, final Drawable drawable) {
        // Padding is read before the background is set because a drawable with its own padding can
        // replace the view's padding. It is restored afterwards.
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();

        // setBackground exists only from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Returns the view's top-left relative to relativeTo's top-left. For example, a view at screen
     * (100,300) relative to one at (0,200) gives (100,100).
     */
    public static int[] relativeLocation(@NonNull View relativeTo, @NonNull View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        final int[] relativeLocation = new int[2];
        relativeTo.getLocationOnScreen(relativeLocation);
        location[0] = location[0] - relativeLocation[0];
        location[1] = location[1] - relativeLocation[1];
        return location;
    }

    public static int[] screenLocation(@NonNull View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    public static void setTranslationYSafe(@Nullable View view, int translationY) {
        if (view != null)
            view.setTranslationY(translationY);
    }

    /**
     * Set text if not empty, else set empty text and set text's visibility
     */
    public static void setTextOrHide(TextView view, String text, int visibility) {
        // Null counts as empty. The given visibility is applied only in this branch, so the caller
        // chooses INVISIBLE or GONE.
        if (TextUtils.isEmpty(text)) {
            view.setText("");
            view.setVisibility(visibility);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static <T> void populateSpinner(Spinner spinner, List<T> items, T selectedItem,
            T defaultItem, boolean alwaysAddDefault) {
        List<T> finalItems = new ArrayList<T>();
        // The default item goes at position 0, ahead of items, when nothing is selected or
        // alwaysAddDefault is set.
        if (selectedItem == null || alwaysAddDefault) {
            finalItems.add(defaultItem);
        }
        finalItems.addAll(items);

        ArrayAdapter<T> spinnerAdapter = new ArrayAdapter<T>(spinner.getContext(),
                android.R.layout.simple_spinner_item, finalItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // The selection position comes from equals() against the built list, including the added
        // default.
        spinner.setSelection(finalItems.indexOf(selectedItem));
    }

    public static class AddressText {
        public enum AddressKind {
            PICKUP, DESTINATION
        }

        private String primaryText = "";
        private String secondaryText = "";

        /**
         * Splits an address string into primary and secondary parts
         * 
         * @param singleLineOutput <code>true</code> to show addresses on a
         *            single line, <code>false</code> to show on two lines
         * @param showRefinementInFieldOne <code>true</code> to set the
         *            refinement on field one, <code>false</code> to put it in
         *            the number or building name field
         */
        public AddressText(HailoGeocodeAddress address, AddressKind kind, CityConfig cityConfig,
                boolean singleLineOutput, boolean showRefinementInFieldOne) {
            if (address != null && address.hasAddressData()) {
                String refinement = address.getField("refinement");
                if (!TextUtils.isEmpty(refinement)) {
                    // The refinement is written into the clone, so the passed-in address keeps its
                    // fields.
                    address = (HailoGeocodeAddress) address.clone();
                    if (showRefinementInFieldOne) {
                        address.setRefinement(refinement);
                    } else if (HailoGeocodeAddress.isMostlyNumeric(refinement)) {
                        address.putField("number", refinement);
                    } else {
                        address.putField("building_name", refinement);
                    }
                }
                fillFields(address, kind, cityConfig, singleLineOutput);

                // If no primary text was found, try again with the opposite kind
                if (!hasPrimaryText()) {
                    fillFields(address, oppositeKind(kind), cityConfig, singleLineOutput);
                }
            }
        }

        private void fillFields(HailoGeocodeAddress addr, AddressKind kind, CityConfig cityConfig,
                boolean singleLineOutput) {
            switch (kind) {
                case PICKUP:
                    // cityConfig is needed here, including when a DESTINATION address falls back
                    // to PICKUP.
                    primaryText = cityConfig.formatPickupBasic(addr);
                    secondaryText = cityConfig.formatPickupDetail(addr);
                    break;
                case DESTINATION:
                    String displayAddress = addr.getDisplayAddress();
                    // A null display address leaves both texts as they were.
                    if (displayAddress != null) {
                        int ind = displayAddress.indexOf(',');
                        // Requiring ind > 0 keeps a leading comma from giving an empty primary.
                        // For example, "10 High St, London" gives "10 High St" and "London".
                        if (ind > 0 && !singleLineOutput) {
                            // Split into primary and secondary text at the
                            // first comma
                            primaryText = displayAddress.substring(0, ind).trim();
                            secondaryText = displayAddress.substring(ind + 1, displayAddress.length())
                                    .trim();
                        } else {
                            // If locality is empty, secondaryText keeps whatever an earlier pass
                            // set.
                            primaryText = displayAddress.trim();
                            String suburb = addr
                                    .getField("locality");
                            if (!TextUtils.isEmpty(suburb)) {
                                secondaryText = suburb;
                            }
                        }
                    }
                    break;
            }
        }

        private AddressKind oppositeKind(AddressKind kind) {
            return kind == AddressKind.PICKUP ? AddressKind.DESTINATION : AddressKind.PICKUP;
        }

        public boolean hasPrimaryText() {
            return !TextUtils.isEmpty(primaryText);
        }

        public String getPrimaryText() {
            return primaryText;
        }

        public boolean hasSecondaryText() {
            return !TextUtils.isEmpty(secondaryText);
        }

        public String getSecondaryText() {
            return secondaryText;
        }

        /**
         * Both parts on one line, the secondary after a comma when there is one.
         */
        public String getFormattedText() {
            return hasSecondaryText() ? primaryText + ", " + secondaryText : primaryText;
        }
    }

    /**
     * A convenience method to show addresses, with the refinement shown in
     * field one.
     * 
     * @param primaryTextTextView the primary address <code>TextView</code>
     * @param secondaryTextTextView this <code>TextView</code>'s visibility is
     *            set to <code>View.GONE</code> if no secondary text is found,
     *            and the primary text TextView's max lines set to 2; otherwise
     *            the primary text TextView is single line
     */
    public static void showAddress(HailoGeocodeAddress address, AddressText.AddressKind kind,
            CityConfig cityConfig, @NonNull TextView primaryTextTextView,
            @Nullable TextView secondaryTextTextView) {
        if (address != null) {
            AddressText addressText = new AddressText(address, kind, cityConfig,
                    secondaryTextTextView == null, true);
            primaryTextTextView.setText(addressText.getPrimaryText());
            if (secondaryTextTextView != null) {
                if (addressText.hasSecondaryText()) {
                    secondaryTextTextView.setText(addressText.getSecondaryText());
                    secondaryTextTextView.setVisibility(View.VISIBLE);
                    // When there is a secondary line, the primary is held to one line. Otherwise
                    // it may use two.
                    primaryTextTextView.setSingleLine(true);
                    primaryTextTextView.setMaxLines(1);
                } else {
                    secondaryTextTextView.setVisibility(View.GONE);
                    primaryTextTextView.setSingleLine(false);
                    primaryTextTextView.setMaxLines(2);
                }
            }
        }
    }

    /**
     * Add specific margins to all views; the bottom margin is only added when
     * the device has no permanent menu key
     */
    public static void addMarginsToAll(int left, int top, int right, int bottom,
            @Nullable View... views) {
        if (views != null && views.length > 0) {
            // The menu-key check uses only the first view's context. The bottom margin is added
            // only when there is no permanent menu key.
            boolean bottomMargin = ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(views[0]
                    .getContext()));
            for (int i = 0; i < views.length; i++) {
                addMargin(views[i], left, top, right, bottom, !bottomMargin);
            }
        }
    }

    /**
     * Add specific margins to view if it is a
     * {@link ViewGroup.MarginLayoutParams}.
     * 
     * @param hasBottomMargin whether to add bottom margin or not
     */
    public static void addMargin(@NonNull View view, int left, int top, int right, int bottom,
            boolean hasBottomMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Other layout param types are left unchanged. Margins are added to the current values, so
        // a second call adds them again.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin += left;
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin += top;
            ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin += right;
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin += (hasBottomMargin ? bottom : 0);
            // Setting the params again makes the new margins take effect.
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Show a toast for the specified resource id
     * 
     * @param resId string resource to show in the <code>Toast</code>
     */
    public static void showToastRes(Activity activity, int resId) {
        showToastResCentered(activity, resId, false);
    }

    /**
     * Show a toast for the specified resource id
     * 
     * @param resId string resource to show in the <code>Toast</code>
     */
    public static void showToastResCentered(Activity activity, int resId, boolean centered) {
        showToastCentered(activity, activity.getString(resId), centered);
    }

    /**
     * Shows a toast for the specified string
     * 
     * @param text to show in the <code>Toast</code>
     */
    public static void showToast(Activity activity, String text) {
        showToastCentered(activity, text, false);
    }

    /**
     * Shows a toast for the specified string
     * 
     * @param text to show in the <code>Toast</code>
     */
    public static void showToastCentered(Activity activity, String text, boolean centered) {
        // Cache the screen dimensions
        if (screenHeight <= 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
        }
        @SuppressWarnings("deprecation")
        final Toast toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
        if (centered) {
            // Moves the toast up a quarter screen from centre. For example, a height of 1920 gives
            // a y offset of -(960-480) = -480.
            toast.setGravity(Gravity.CENTER, 0, -((screenHeight / 2) - (screenHeight / 4)));
        }
        toast.show();
    }

    /**
     * Shows a toast for the specified string, offset from the centre
     * 
     * @param text to show in the <code>Toast</code>
     */
    public static Toast showOffsetToast(Activity activity, String text, int offsetDpFromCentre) {
        @SuppressWarnings("deprecation")
        Toast toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
        // The offset is given in dp and converted to pixels. The toast is returned so the caller
        // can cancel it.
        int offsetPx = AppUtils.dpToPx(offsetDpFromCentre, activity.getResources());
        toast.setGravity(Gravity.CENTER, 0, offsetPx);
        toast.show();
        return toast;
    }

}
