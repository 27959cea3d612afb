/*
 * Shows a configurable alert dialog whose title, body, header text, top band colour, images and up
 * to four buttons are described by values stored in its arguments Bundle. A builder fills that
 * Bundle and a button list; the fragment constructor keeps the list in a field and also puts it in
 * the Bundle, and onCreateView reads everything back, applying each part to the inflated views
 * through the apply helpers and setupButtons. Once layout has run, pre-draw callbacks narrow the
 * dialog to a top image's width and move two side-by-side buttons into a vertical stack if either
 * label wraps. A top image can also be fetched from a URL with AQuery, with a progress bar shown
 * until its callback sizes the bitmap. Dismiss and cancel events are forwarded to listeners held
 * in fields.
 */
package com.renmelia.consumer.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.ui.ShapeProgressBar;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.PreDrawRunner;

import java.util.ArrayList;

/**
 * Dialog fragment driven by Bundle keys such as "key_title_text", "key_top_image" and
 * "key_buttons_vertical", which BaseBuilder writes and onCreateView and onCreateDialog read back,
 * so a key name changed on one side must be changed on the other.
 */
public class GenericDialogFragment extends HailoDialogFragment {

    /**
     * Log tag for the image download messages written through FileLogger.
     */
    private static final String TAG2 = GenericDialogFragment.class.getSimpleName();

    /**
     * Bundle key holding the ButtonSpec list, so the buttons can be rebuilt from the arguments
     * when the field is empty, as it is after the no-argument constructor.
     */
    private static final String KEY_BUTTONS_SPEC = "key_buttons_spec";

    /**
     * Neither listener is written to the arguments; both exist only on the instance built by the
     * builder, and a fragment made with the no-argument constructor has both null.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Ordered button descriptions: index 0 is the primary button and index 1 the secondary.
     * Entries may be null when the builder padded the list, and onCreateView only falls back to
     * the Bundle copy when this field is null.
     */
    private ArrayList<ButtonSpec> buttonSpecs;

    /**
     * View ids of the vertical button slots; the stack holds at most four buttons, and
     * setupButtons caps the count at this array's length.
     */
    protected static final int[] BUTTON_IDS = new int[]{
            R.id.button_1,
            R.id.button_2,
            R.id.button_3,
            R.id.button_4
    };

    /**
     * Parallel to BUTTON_IDS: index i gives the divider shown with button i, and index 0 holds -1
     * instead of a divider id.
     */
    protected static final int[] DIVIDER_IDS = new int[]{
            -1,
            R.id.divider_button_vertical_2,
            R.id.divider_button_vertical_3,
            R.id.divider_button_vertical_4
    };

    /**
     * No-argument constructor for the framework to use when it recreates the fragment; the button
     * list then comes back from the arguments in onCreateView, without listeners.
     */
    public GenericDialogFragment() {
    }

    /**
     * Used by BaseBuilder.build. The button list goes into args before setArguments so the Bundle
     * handed to the fragment already contains it.
     */
    @SuppressLint("ValidFragment")
    protected GenericDialogFragment(Bundle args, ArrayList<ButtonSpec> buttonSpecs, DialogInterface.OnDismissListener dl, DialogInterface.OnCancelListener cl) {
        setButtonSpecs(args, buttonSpecs);
        setArguments(args);
        setDismissListener(dl);
        setCancelListener(cl);
    }

    /**
     * Keeps the list in the field and also copies it into the Bundle under KEY_BUTTONS_SPEC; a
     * null list is stored as null.
     */
    protected void setButtonSpecs(Bundle args, ArrayList<ButtonSpec> buttonSpecs) {
        this.buttonSpecs = buttonSpecs;
        args.putParcelableArrayList(KEY_BUTTONS_SPEC, buttonSpecs);
    }

    /**
     * Counts list entries, including null padding entries, and returns 0 when there is no list.
     */
    protected int getButtonCount() {
        return buttonSpecs != null ? buttonSpecs.size() : 0;
    }

    /**
     * Returns null for any index at or past the count, so a dialog with one button gets null for
     * the secondary spec instead of an exception.
     */
    protected ButtonSpec getButtonSpec(int which) {
        return getButtonCount() > which ? buttonSpecs.get(which) : null;
    }

    protected ButtonSpec getPrimaryButtonSpec() {
        return getButtonSpec(0);
    }

    protected ButtonSpec getSecondaryButtonSpec() {
        return getButtonSpec(1);
    }

    protected void setDismissListener(DialogInterface.OnDismissListener dl) {
        dismissListener = dl;
    }

    protected void setCancelListener(DialogInterface.OnCancelListener cl) {
        cancelListener = cl;
    }

    /**
     * The layout resource for the generic dialog; its view ids are the ones onCreateView and the
     * button helpers look up.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_generic;
    }

    /**
     * Applies a TextSpec stored under key, if the key is present. The string resource takes
     * priority over the plain text; colour, style and size are applied even when the text is
     * empty, but the view is made visible only for non-empty text.
     */
    protected void applyTextSpec(TextView textView, Bundle args, String key) {
        if (args.containsKey(key)) {
            TextSpec textSpec = args.getParcelable(key);
            String text = textSpec.textRes != -1 ? getString(textSpec.textRes) : textSpec.text;
            if (!TextUtils.isEmpty(text)) {
                // Html.fromHtml collapses raw newlines as HTML whitespace, so each "\n" becomes a
                // <br> tag first; for example "Line1\nLine2" renders on two lines.
                textView.setText(Html.fromHtml(text.replaceAll("\n", "<br>")));
                textView.setVisibility(View.VISIBLE);
            }
            Integer textColor = null;
            if (textSpec.textColorRes != -1) {
                textColor = getResources().getColor(textSpec.textColorRes);
            }
            if (textColor != null) {
                textView.setTextColor(textColor);
            }
            // A style left at its default of 0 passes this test, since only -1 skips it, so
            // setTypeface runs with style 0 for every spec that was not given -1 explicitly.
            if (textSpec.style != -1) {
                textView.setTypeface(textView.getTypeface(), textSpec.style);
            }
            if (textSpec.textSizeRes != -1) {
                // getDimension already returns pixels for the current display, so the size is set
                // in pixel units to avoid scaling it a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSpec.textSizeRes));
            }
        }
    }

    /**
     * Reads text from two separate Bundle keys: an int string resource under resKey wins when
     * present (missing reads as -1), otherwise the plain string under textKey. The colour is
     * applied only when the text is non-empty, together with making the view visible.
     */
    protected void applyText(TextView textView, Bundle args, String resKey, String textKey, String colorResKey, String colorKey) {
        String text;
        int textRes = args.getInt(resKey, -1);
        if (textRes != -1) {
            text = getString(textRes);
        } else {
            text = args.getString(textKey);
        }
        if (!TextUtils.isEmpty(text)) {
            textView.setText(Html.fromHtml(text.replaceAll("\n", "<br>")));
            applyTextColor(textView, args, colorResKey, colorKey);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A colour resource id under resKey takes priority over a raw colour int under colorKey; an
     * empty or null key name skips that source, and if neither key is present the view keeps its
     * current colour.
     */
    protected void applyTextColor(TextView textView, Bundle args, String resKey, String colorKey) {
        Integer textColor = null;
        if (!TextUtils.isEmpty(resKey) && args.containsKey(resKey)) {
            int resId = args.getInt(resKey);
            textColor = getResources().getColor(resId);
        } else if (!TextUtils.isEmpty(colorKey) && args.containsKey(colorKey)) {
            textColor = args.getInt(colorKey);
        }
        if (textColor != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Colours the view with the same resource-then-raw-colour priority as applyTextColor, painting
     * it with a recoloured copy of the dialog's top-half background shape. Returns whether a
     * colour was found, which onCreateView uses to decide whether to narrow the dialog to the top
     * image.
     */
    protected boolean applyBackgroundColor(View view, Bundle args, String resKey, String colorKey) {
        boolean applied = false;
        Integer bgColor = null;
        if (!TextUtils.isEmpty(resKey) && args.containsKey(resKey)) {
            int resId = args.getInt(resKey);
            bgColor = getResources().getColor(resId);
        } else if (!TextUtils.isEmpty(colorKey) && args.containsKey(colorKey)) {
            bgColor = args.getInt(colorKey);
        }
        if (bgColor != null) {
            // The drawable resource must be a GradientDrawable for this cast to succeed.
            @SuppressWarnings("ResourceType") GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.dialog_top_half_background);
            // Drawables loaded from the same resource share their state, so mutate() is needed
            // before setColor; without it every user of this background resource would take the
            // new colour.
            drawable.mutate();
            drawable.setColor(bgColor);
            ViewUtils.setBackgroundCompat(view, drawable);
            view.setVisibility(View.VISIBLE);
            applied = true;
        }
        return applied;
    }

    /**
     * Applies an ImageSpec stored under key. Size limits and margins are applied whenever the key
     * is present, but the method returns true only when a drawable resource was set, which is what
     * onCreateView uses to show the image groups.
     */
    protected boolean applyImageSpec(ImageView imageView, Bundle args, String key) {
        boolean applied = false;
        if (args.containsKey(key)) {
            ImageSpec imageSpec = args.getParcelable(key);
            if (imageSpec.drawableRes != -1) {
                imageView.setImageResource(imageSpec.drawableRes);
                imageView.setVisibility(View.VISIBLE);
            }
            // Both widthRes and maxWidthRes set the maximum width; when both are given,
            // maxWidthRes runs second and wins.
            if (imageSpec.widthRes != -1) {
                imageView.setMaxWidth(getResources().getDimensionPixelSize(imageSpec.widthRes));
                imageView.setAdjustViewBounds(true);
            }
            if (imageSpec.maxWidthRes != -1) {
                imageView.setMaxWidth(getResources().getDimensionPixelSize(imageSpec.maxWidthRes));
                imageView.setAdjustViewBounds(true);
            }
            // apply new margins
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Fresh WRAP_CONTENT FrameLayout params replace the old ones; only the four margins
            // carry over, each taken from the spec when its resource is set and otherwise from the
            // existing params, which must be MarginLayoutParams for the cast to hold.
            Resources resources = imageView.getResources();
            ViewGroup.MarginLayoutParams existingMarginLp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            int marginLeft = imageSpec.marginLeftRes != -1 ? resources.getDimensionPixelSize(imageSpec.marginLeftRes) : existingMarginLp.leftMargin;
            int marginTop = imageSpec.marginTopRes != -1 ? resources.getDimensionPixelSize(imageSpec.marginTopRes) : existingMarginLp.topMargin;
            int marginRight = imageSpec.marginRightRes != -1 ? resources.getDimensionPixelSize(imageSpec.marginRightRes) : existingMarginLp.rightMargin;
            int marginBottom = imageSpec.marginBottomRes != -1 ? resources.getDimensionPixelSize(imageSpec.marginBottomRes) : existingMarginLp.bottomMargin;
            lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            imageView.setLayoutParams(lp);
            // With the drawable id at -1, the margins and widths above still change the view, yet
            // false is returned and the view visibility is left as it was.
            applied = imageSpec.drawableRes != -1;
        }
        return applied;
    }

    /**
     * Fills one button from its spec; a null spec leaves the button and its divider untouched. The
     * divider is shown only when one was passed and the spec allows it.
     */
    protected void setupButton(final Button button, View buttonDivider, ButtonSpec buttonSpec) {
        if (buttonSpec != null) {
            final Button theButton = button;
            // The activity is used to resolve a string resource, so this must run while the
            // fragment is attached.
            button.setText(buttonSpec.getText(getActivity()));
            button.setVisibility(View.VISIBLE);
            Integer textColor = buttonSpec.getTextColor();
            if (textColor != null) {
                button.setTextColor(textColor);
            }
            if (buttonDivider != null && buttonSpec.isDividerVisible()) {
                buttonDivider.setVisibility(View.VISIBLE);
            }
            // The listener is read once here; a click on the button uses this captured value.
            final DialogInterface.OnClickListener buttonListener = buttonSpec.getClickListener();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListener != null) {
                        // The listener gets the button's view id as the "which" argument, not the
                        // list index; for example the second vertical button reports
                        // R.id.button_2.
                        buttonListener.onClick(getDialog(), theButton.getId());
                    }
                    // Every click closes the dialog after the listener runs. The state-loss
                    // variant keeps the dismissal from failing when the activity's state has
                    // already been saved.
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Shows one of the two button groups and hides the other. Horizontal mode uses only the first
     * two specs, the second getting the horizontal divider; vertical mode fills up to
     * BUTTON_IDS.length slots, so a fifth spec is not shown. With a null list in vertical mode,
     * neither group's visibility is changed.
     */
    protected void setupButtons(View horizontalButtons, View verticalButtons, boolean vertical) {
        if (!vertical) { // horizontal
            horizontalButtons.setVisibility(getButtonCount() > 0 ? View.VISIBLE : View.GONE);
            verticalButtons.setVisibility(View.GONE);
            // The primary button has no divider in horizontal mode, hence the null divider view.
            setupButton((Button) ViewUtils.findViewIn(horizontalButtons, R.id.button_1), null, getPrimaryButtonSpec());
            setupButton((Button) ViewUtils.findViewIn(horizontalButtons, R.id.button_2), ViewUtils.findViewIn(horizontalButtons, R.id.divider_buttons_horizontal), getSecondaryButtonSpec());
        } else { // vertical
            if (buttonSpecs != null) {
                // For example, six specs give count 4, filling button_1 to button_4 and their
                // dividers.
                int count = Math.min(getButtonCount(), BUTTON_IDS.length);
                verticalButtons.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                horizontalButtons.setVisibility(View.GONE);
                for (int i = 0; i < count; i++) {
                    setupButton((Button) ViewUtils.findViewIn(verticalButtons, BUTTON_IDS[i]), ViewUtils.findViewIn(verticalButtons, DIVIDER_IDS[i]), getButtonSpec(i));
                }
            }
        }
    }

    /**
     * Prefers the horizontal group when both are visible and returns null when neither is. It
     * depends on the group fields set in onCreateView.
     */
    protected View getVisibleButtonGroup() {
        return horizontalButtons.getVisibility() == View.VISIBLE
                ? horizontalButtons
                : (verticalButtons.getVisibility() == View.VISIBLE
                    ? verticalButtons
                    : null);
    }

    /**
     * Looks up button_1 within whichever group is showing, since both groups contain a button with
     * that id.
     */
    protected Button getPrimaryButton() {
        View visibleButtonGroup = getVisibleButtonGroup();
        return visibleButtonGroup != null ? (Button) ViewUtils.findViewIn(visibleButtonGroup, R.id.button_1) : null;
    }

    protected Button getSecondaryButton() {
        View visibleButtonGroup = getVisibleButtonGroup();
        return visibleButtonGroup != null ? (Button) ViewUtils.findViewIn(visibleButtonGroup, R.id.button_2) : null;
    }

    // switches to vertical buttons once a horizontal button label wraps
    protected void adjustButtonsLayout(final View horizontalButtons, final View verticalButtons) {
        // Waits until the horizontal group has been drawn, because getLineCount is only meaningful
        // once the text has been laid out at its final width.
        PreDrawRunner.PreDrawBuilder.of(horizontalButtons).enableWaitForDraw().setAction(new Runnable() {
            @Override
            public void run() {
                // The callback can fire after the fragment has been removed; isAdded guards
                // against touching it then.
                if (isAdded()) {
                    if (horizontalButtons.getVisibility() == View.VISIBLE) {
                        // A button is checked only when a spec exists for its slot, so an unused
                        // slot with a leftover label cannot force the switch.
                        Button button1 = getPrimaryButtonSpec() == null ? null : (Button) ViewUtils.findViewIn(horizontalButtons, R.id.button_1);
                        Button button2 = getSecondaryButtonSpec() == null ? null : (Button) ViewUtils.findViewIn(horizontalButtons, R.id.button_2);
                        // For example, a label that wraps to two lines in either button moves both
                        // buttons into the vertical group; setupButtons then hides the horizontal
                        // group.
                        if ((button1 != null && button1.getLineCount() > 1) || (button2 != null && button2.getLineCount() > 1)) {
                            setupButtons(horizontalButtons, verticalButtons, true);
                        }
                    }
                }
            }
        }).execute();
    }

    // UI elements
    private View horizontalButtons;
    /**
     * The two button group views, assigned in onCreateView only when arguments exist and read
     * later by the pre-draw callbacks and the button getters.
     */
    private View verticalButtons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class supplies the root view; the views below are looked up in it by id.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // custom content
        View customContentView = createCustomView(inflater, container, savedInstanceState);
        ViewGroup customContentViewGroup = (ViewGroup) ViewUtils.findViewIn(result, R.id.group_custom_view);
        // A subclass adds content by overriding createCustomView; when it returns null the
        // container is hidden so it takes no space.
        if (customContentView == null) {
            customContentViewGroup.setVisibility(View.GONE);
        } else {
            customContentViewGroup.addView(customContentView);
        }
        // parse args
        Bundle args = getArguments();
        if (args != null) {
            // A list already set by the builder constructor is kept; otherwise it is rebuilt from
            // the arguments, without click listeners because ButtonSpec does not parcel them.
            if (buttonSpecs == null) {
                buttonSpecs = args.getParcelableArrayList(KEY_BUTTONS_SPEC);
            }
            View topImagesGroup = ViewUtils.findViewIn(result, R.id.group_top_images);
            ImageView topImage = (ImageView) ViewUtils.findViewIn(result, R.id.image_top);
            // The background is applied before the image specs so its result can later decide
            // whether the dialog narrows to the top image.
            boolean topBgColorApplied = applyBackgroundColor(topImagesGroup, args, "key_top_bg_color_res_id", "key_top_bg_color");
            boolean topImageApplied = applyImageSpec(topImage, args, "key_top_image");
            boolean smallCenterImageApplied = applyImageSpec((ImageView) ViewUtils.findViewIn(result, R.id.image_small_center), args, "key_small_image_center");
            boolean smallBadgeImageApplied = applyImageSpec((ImageView) ViewUtils.findViewIn(result, R.id.image_small_badge), args, "key_small_image_badge");
            // The top group is shown when any of the three images has a drawable; the row of small
            // images is shown only when one of the two small ones does.
            if (topImageApplied || smallCenterImageApplied || smallBadgeImageApplied) {
                topImagesGroup.setVisibility(View.VISIBLE);
                if (smallCenterImageApplied || smallBadgeImageApplied) {
                    ViewUtils.findViewIn(result, R.id.group_small_images).setVisibility(View.VISIBLE);
                }
            }
            // content
            applyTextSpec((TextView) ViewUtils.findViewIn(result, R.id.text_dialog_title), args, "key_title_text");
            applyTextSpec((TextView) ViewUtils.findViewIn(result, R.id.text_dialog_body), args, "key_body_text");
            applyText((TextView) result.findViewById(R.id.text_dialog_header_title), args,
                    "key_header_text_res_id", "key_header_text", "key_header_text_color_res_id", "key_header_text_color");
            // buttons
            horizontalButtons = ViewUtils.findViewIn(result, R.id.group_buttons_horizontal);
            // The vertical flag is read from the arguments with false as default, so the dialog
            // starts horizontal unless the builder asked otherwise.
            verticalButtons = ViewUtils.findViewIn(result, R.id.group_buttons_vertical);
            final boolean isButtonsVertical = args.getBoolean("key_buttons_vertical");
            setupButtons(horizontalButtons, verticalButtons, isButtonsVertical);
            final View dialogContentWrapper = result;
            // Narrowing to the top image is done only when the image is set and no background
            // colour fills the top area; otherwise the wrap check on the buttons runs directly.
            if (topImageApplied && !topBgColorApplied) {
                // the following will adjust the dialog layout based on the image provided
                final ImageView topImageFinal = topImage;
                // Runs after the root is drawn so both the root and the image have real widths to
                // compare.
                PreDrawRunner.PreDrawBuilder.of(dialogContentWrapper).enableWaitForDraw().setAction(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // For example, a 400 px wide dialog and a 320 px image set the dialog
                            // width to 320 px, so the dialog is never wider than its top image.
                            if (dialogContentWrapper.getWidth() > topImageFinal.getWidth()) {
                                dialogContentWrapper.getLayoutParams().width = topImageFinal.getWidth();
                            }
                            // The button wrap check comes after the width change, since a narrower
                            // dialog can make a label wrap; it waits for its own pre-draw.
                            if (!isButtonsVertical) {
                                adjustButtonsLayout(horizontalButtons, verticalButtons);
                            }
                        }
                    }
                }).execute();
            } else if (!isButtonsVertical) {
                adjustButtonsLayout(horizontalButtons, verticalButtons);
            }
            // download image
            if (!topImageApplied) {
                // A URL is used only when no top drawable was applied, so a drawable resource
                // takes priority over a download.
                String imageUrl = getArguments().getString("key_top_image_url");
                if (!TextUtils.isEmpty(imageUrl)) {
                    FileLogger.logDebug(TAG2, "downloading image from URL : " + imageUrl);
                    // The dialog's minimum width is the placeholder width and also the smallest
                    // width the downloaded image will be shown at.
                    final int imageWidth = getActivity().getResources().getDimensionPixelOffset(R.dimen.generic_dialog_min_width);
                    final ShapeProgressBar progressBar = (ShapeProgressBar) ViewUtils.findViewIn(result, R.id.progress_downloading_image);
                    progressBar.getLayoutParams().width = imageWidth;
                    // The placeholder keeps a 3:2 ratio; for example a 300 px width gives a 200 px
                    // tall progress bar.
                    progressBar.getLayoutParams().height = (2 * imageWidth) / 3;
                    progressBar.startAnimation();
                    progressBar.setVisibility(View.VISIBLE);
                    topImagesGroup.setVisibility(View.VISIBLE);
                    final ImageView topImageFinal = topImage;
                    final View dialogContentWrapperFinal = dialogContentWrapper;
                    // Loads into the image_top view under the root. The two false flags turn off
                    // AQuery's memory and file caches, so each showing downloads the image again.
                    new AQuery(getActivity(), dialogContentWrapper).id(R.id.image_top).image(imageUrl, false, false, 0, 0, new BitmapAjaxCallback() {
                        @Override
                        public void callback(String url, ImageView imageView, Bitmap bitmap, AjaxStatus ajaxStatus) {
                            FileLogger.logDebug(TAG2, "Image download from URL (" + url + "), Ajax Status = " + ajaxStatus.getCode() + " : " + ajaxStatus.getMessage() + " (" + ajaxStatus.getDuration() + ")");
                            FileLogger.logDebug(TAG2, "bitmap = " + bitmap + (bitmap == null ? "" : " with dimensions : " + bitmap.getWidth() + " x " + bitmap.getHeight()));
                            progressBar.stopAnimation();
                            // On failure the bar becomes INVISIBLE instead of GONE, so the top
                            // group keeps the placeholder's space rather than collapsing.
                            progressBar.setVisibility(bitmap != null ? View.GONE : View.INVISIBLE);
                            if (bitmap != null) {
                                topImageFinal.setAdjustViewBounds(true);
                                topImageFinal.setImageBitmap(bitmap);
                                topImageFinal.setVisibility(View.VISIBLE);
                                // adjust top image dimensions and popup layout
                                PreDrawRunner.PreDrawBuilder.of(topImageFinal).enableWaitForDraw().setAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The view may have been drawn after the fragment left, so
                                        // nothing is changed unless it is still added.
                                        if (isAdded()) {
                                            int width = topImageFinal.getWidth();
                                            // The image is shown at least at the minimum dialog
                                            // width; a wider image keeps its own width.
                                            int adjustedWidth = Math.max(width, imageWidth);
                                            // A dialog wider than the image shrinks to it; for
                                            // example a 400 px dialog and a 350 px image give a
                                            // 350 px dialog.
                                            if (dialogContentWrapperFinal.getWidth() > adjustedWidth) {
                                                FileLogger.logDebug(TAG2, "popup width (" + dialogContentWrapperFinal.getWidth() + ") adjusted to : " + adjustedWidth);
                                                dialogContentWrapperFinal.getLayoutParams().width = adjustedWidth;
                                            }
                                            if (width < adjustedWidth) {
                                                // The height is scaled by the same factor as the
                                                // width to keep the aspect ratio: a 200 x 100 image
                                                // with a 300 px minimum becomes 300 x 150, and
                                                // FIT_XY stretches the bitmap to fill those bounds.
                                                int adjustedHeight = (int) (((float) adjustedWidth / width) * topImageFinal.getHeight());
                                                FileLogger.logDebug(TAG2, "top image dimensions (" + width + " x " + topImageFinal.getHeight() + ") adjusted to : " + adjustedWidth + " x " + adjustedHeight);
                                                topImageFinal.setScaleType(ImageView.ScaleType.FIT_XY);
                                                topImageFinal.getLayoutParams().width = adjustedWidth;
                                                topImageFinal.getLayoutParams().height = adjustedHeight;
                                            }
                                            // As on the drawable path, the wrap check on
                                            // horizontal buttons runs only after the dialog width
                                            // is settled.
                                            if (!isButtonsVertical) {
                                                adjustButtonsLayout(horizontalButtons, verticalButtons);
                                            }
                                        }
                                    }
                                }).execute();
                            }
                        }
                    });
                }
            }
        }
        return result;
    }

    /**
     * Hook for subclasses to supply extra content placed in the custom content container; the
     * default adds nothing.
     */
    public View createCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * Applies "key_cancelable", defaulting to true when the key is missing.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            boolean cancelable = args.getBoolean("key_cancelable", true);
            dialog.setCancelable(cancelable);
            // The flag is set on both the dialog and the fragment so that the dialog and the
            // fragment agree on whether it can be cancelled.
            setCancelable(cancelable);
            if (!cancelable) {
                // For a non-cancelable dialog, the back key is filtered here as well as through
                // the cancelable flag.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         android.view.KeyEvent event) {
                        // Returning true consumes the event: back key down and repeat events are
                        // swallowed, and only the ACTION_UP event gets false and continues.
                        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
                            // consume the back key, except for its key up event
                            return event.getAction() != KeyEvent.ACTION_UP;
                        }
                        // Keys other than back are left to normal handling.
                        return false;
                    }
                });
            }
        }
        return dialog;
    }

    /**
     * The base handling runs first, then the optional listener; a fragment recreated without the
     * builder has no listener here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Cancel is forwarded the same way as dismiss, after the base handling.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    /* models and builder */

    public static class ButtonSpec implements Parcelable {

        /**
         * Fills a new ButtonSpec field by field; build returns that same object, so a builder
         * should not be reused for a second button.
         */
        public static class ButtonSpecBuilder {
            private ButtonSpec buttonSpec = new ButtonSpec();

            public ButtonSpecBuilder setTextRes(@StringRes int textRes) {
                buttonSpec.textRes = textRes;
                return this;
            }

            public ButtonSpecBuilder setText(String text) {
                buttonSpec.text = text;
                return this;
            }

            public ButtonSpecBuilder setTextColor(Integer textColor) {
                buttonSpec.textColor = textColor;
                return this;
            }

            public ButtonSpecBuilder setClickListener(DialogInterface.OnClickListener clickListener) {
                buttonSpec.clickListener = clickListener;
                return this;
            }

            public ButtonSpec build() {
                return buttonSpec;
            }
        }

        /**
         * -1 marks "no string resource", in which case getText falls back to the plain text field.
         */
        private int textRes = -1;
        private String text;
        private Integer textColor;
        private DialogInterface.OnClickListener clickListener;
        /**
         * There is no builder setter for this flag, so specs built with the builder show their
         * divider; only a parcel can carry false.
         */
        private boolean dividerVisible = true;

        public ButtonSpec() {}

        /**
         * Reads fields in exactly the order writeToParcel writes them: boolean array, resource id,
         * text, colour.
         */
        public ButtonSpec(Parcel parcel) {
            // The flag travels as a one-element boolean array, so this read must take the array
            // and index 0.
            dividerVisible = parcel.createBooleanArray()[0];
            textRes = parcel.readInt();
            text = parcel.readString();
            // Integer.MIN_VALUE is the marker writeToParcel uses for "no colour", and it is turned
            // back into null here.
            textColor = parcel.readInt();
            textColor = (textColor == Integer.MIN_VALUE) ? null : textColor;
        }

        public String getText(Context context) {
            return textRes != -1 ? context.getString(textRes) : text;
        }

        public boolean isDividerVisible() {
            return dividerVisible;
        }

        public Integer getTextColor() {
            return textColor;
        }

        public DialogInterface.OnClickListener getClickListener() {
            return clickListener;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Any change to this write order must be mirrored in the Parcel constructor, or fields
            // will be read into the wrong members. The click listener is not written.
            dest.writeBooleanArray(new boolean[]{dividerVisible});
            dest.writeInt(textRes);
            dest.writeString(text);
            // A null colour cannot be written as an int, so it is encoded as Integer.MIN_VALUE.
            dest.writeInt(textColor != null ? textColor : Integer.MIN_VALUE);
        }

        /**
         * Lets the Bundle rebuild ButtonSpec lists stored under KEY_BUTTONS_SPEC.
         */
        public static final Creator<ButtonSpec> CREATOR = new Creator<ButtonSpec>() {
            @Override
            public ButtonSpec createFromParcel(Parcel in) {
                return new ButtonSpec(in);
            }

            @Override
            public ButtonSpec[] newArray(int size) {
                return new ButtonSpec[size];
            }
        };
    }

    /**
     * Text settings for the title and body, read by applyTextSpec. A field equal to -1 means "not
     * set", except style, which starts at 0.
     */
    public static class TextSpec implements Parcelable {

        public static class TextSpecBuilder {
            private TextSpec textSpec = new TextSpec();

            /**
             * Setting text clears the resource id, and setTextRes clears the text, so the last of
             * the two calls decides the source.
             */
            public TextSpecBuilder setText(String text) {
                textSpec.text = text;
                textSpec.textRes = -1;
                return this;
            }

            public TextSpecBuilder setTextRes(@StringRes int textRes) {
                textSpec.textRes = textRes;
                textSpec.text = null;
                return this;
            }

            public TextSpecBuilder setStyle(int style) {
                textSpec.style = style;
                return this;
            }

            public TextSpecBuilder setTextColorRes(@ColorRes int textColorRes) {
                textSpec.textColorRes = textColorRes;
                return this;
            }

            public TextSpec build() {
                return textSpec;
            }
        }

        String text;
        int textRes = -1;
        /**
         * No initializer, so style starts at 0 rather than the -1 used by the other optional
         * fields.
         */
        int style;
        int textSizeRes = -1;
        int textColorRes = -1;

        /**
         * Private so that specs are made through TextSpecBuilder or the CREATOR.
         */
        private TextSpec() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order is handled by TextSpecParceler for both writing and the CREATOR's read.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            TextSpecParceler.writeToParcel(this, parcel, flags);
        }

        public static final Creator<TextSpec> CREATOR = new Creator<TextSpec>() {
            @Override
            public TextSpec createFromParcel(Parcel in) {
                TextSpec textSpec = new TextSpec();
                TextSpecParceler.readFromParcel(textSpec, in);
                return textSpec;
            }

            @Override
            public TextSpec[] newArray(int size) {
                return new TextSpec[size];
            }
        };
    }

    /**
     * Image settings read by applyImageSpec; each resource field at -1 means "leave this part as
     * it is".
     */
    public static class ImageSpec implements Parcelable {

        private int drawableRes = -1;
        private String label;
        private int widthRes = -1;
        private int maxWidthRes = -1;
        private int marginTopRes = -1;
        private int marginLeftRes = -1;
        private int marginRightRes = -1;
        private int marginBottomRes = -1;

        private ImageSpec() {
        }

        /**
         * Reads the eight fields in the same order writeToParcel writes them.
         */
        protected ImageSpec(Parcel in) {
            drawableRes = in.readInt();
            label = in.readString();
            widthRes = in.readInt();
            maxWidthRes = in.readInt();
            marginTopRes = in.readInt();
            marginLeftRes = in.readInt();
            marginRightRes = in.readInt();
            marginBottomRes = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Write order must match the Parcel constructor: drawable, label, width, max width, then
         * top, left, right and bottom margins.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(drawableRes);
            parcel.writeString(label);
            parcel.writeInt(widthRes);
            parcel.writeInt(maxWidthRes);
            parcel.writeInt(marginTopRes);
            parcel.writeInt(marginLeftRes);
            parcel.writeInt(marginRightRes);
            parcel.writeInt(marginBottomRes);
        }

        public static final Creator<ImageSpec> CREATOR = new Creator<ImageSpec>() {
            @Override
            public ImageSpec createFromParcel(Parcel in) {
                return new ImageSpec(in);
            }

            @Override
            public ImageSpec[] newArray(int size) {
                return new ImageSpec[size];
            }
        };

        /**
         * Sets fields on one ImageSpec and returns that object from build; unset resources stay at
         * -1.
         */
        public static class ImageSpecBuilder {
            private ImageSpec imageSpec = new ImageSpec();

            public ImageSpecBuilder setDrawableRes(@DrawableRes int drawableRes) {
                imageSpec.drawableRes = drawableRes;
                return this;
            }

            public ImageSpecBuilder setWidthRes(@DimenRes int widthRes) {
                imageSpec.widthRes = widthRes;
                return this;
            }

            public ImageSpecBuilder setMaxWidthRes(@DimenRes int maxWidthRes) {
                imageSpec.maxWidthRes = maxWidthRes;
                return this;
            }

            public ImageSpecBuilder setMarginTopRes(@DimenRes int marginTopRes) {
                imageSpec.marginTopRes = marginTopRes;
                return this;
            }

            public ImageSpecBuilder setMarginLeftRes(@DimenRes int marginLeftRes) {
                imageSpec.marginLeftRes = marginLeftRes;
                return this;
            }

            public ImageSpecBuilder setMarginRightRes(@DimenRes int marginRightRes) {
                imageSpec.marginRightRes = marginRightRes;
                return this;
            }

            public ImageSpecBuilder setMarginBottomRes(@DimenRes int marginBottomRes) {
                imageSpec.marginBottomRes = marginBottomRes;
                return this;
            }

            public ImageSpec build() {
                return imageSpec;
            }
        }
    }

    /**
     * Self-typed builder: T is the concrete subclass, so every setter returns the subclass and
     * chained calls keep access to its own setters.
     */
    public static abstract class BaseBuilder<T extends BaseBuilder<T>> {
        protected Bundle arguments;
        protected final T self;
        protected ArrayList<ButtonSpec> buttonSpecs;
        protected DialogInterface.OnDismissListener dismissListener;
        protected DialogInterface.OnCancelListener cancelListener;

        /**
         * The subclass passes its own class; the cast then checks that this builder really is a T.
         */
        protected BaseBuilder(Class<?> builderClass) {
            self = (T) builderClass.cast(this);
            arguments = new Bundle();
        }

        public T setTitleRes(@StringRes int titleRes) {
            arguments.putParcelable("key_title_text", new TextSpec.TextSpecBuilder().setTextRes(titleRes).build());
            return self;
        }

        public T setTitleSpec(TextSpec titleSpec) {
            arguments.putParcelable("key_title_text", titleSpec);
            return self;
        }

        public T setTitle(String title) {
            arguments.putParcelable("key_title_text", new TextSpec.TextSpecBuilder().setText(title).build());
            return self;
        }

        public T setBodyRes(@StringRes int bodyRes) {
            arguments.putParcelable("key_body_text", new TextSpec.TextSpecBuilder().setTextRes(bodyRes).build());
            return self;
        }

        public T setBody(String body) {
            arguments.putParcelable("key_body_text", new TextSpec.TextSpecBuilder().setText(body).build());
            return self;
        }

        /**
         * Stores a colour resource id under the key that applyBackgroundColor checks first.
         */
        public T setTopBackgroundColor(@ColorRes int topBgColorRes) {
            arguments.putInt("key_top_bg_color_res_id", topBgColorRes);
            return self;
        }

        public T setTopImage(@DrawableRes int topImageRes) {
            arguments.putParcelable("key_top_image", new ImageSpec.ImageSpecBuilder().setDrawableRes(topImageRes).build());
            return self;
        }

        public T setSmallCenterImage(@DrawableRes int smallCenterImageRes) {
            arguments.putParcelable("key_small_image_center", new ImageSpec.ImageSpecBuilder().setDrawableRes(smallCenterImageRes).build());
            return self;
        }

        public T setSmallCenterImageSpec(ImageSpec smallCenterImageSpec) {
            arguments.putParcelable("key_small_image_center", smallCenterImageSpec);
            return self;
        }

        public T setSmallBadgeImage(@DrawableRes int smallBadgeImageRes) {
            arguments.putParcelable("key_small_image_badge", new ImageSpec.ImageSpecBuilder().setDrawableRes(smallBadgeImageRes).build());
            return self;
        }

        public T setCancelable(boolean cancelable) {
            arguments.putBoolean("key_cancelable", cancelable);
            return self;
        }

        /**
         * Creates the list lazily with room for four buttons, matching the vertical slots.
         */
        private void ensureButtonList() {
            if (buttonSpecs == null) {
                buttonSpecs = new ArrayList<GenericDialogFragment.ButtonSpec>(4);
            }
        }

        /**
         * Pads with nulls up to the slot, then replaces it; for example setSecondaryButton on an
         * empty list gives [null, spec], so button_1 is left as it is and button_2 is filled.
         */
        private void setButtonAt(int position, ButtonSpec buttonSpec) {
            ensureButtonList();
            while (buttonSpecs.size() <= position) {
                buttonSpecs.add(null);
            }
            buttonSpecs.set(position, buttonSpec);
        }

        public T setPrimaryButton(ButtonSpec buttonSpec) {
            setButtonAt(0, buttonSpec);
            return self;
        }

        public T setSecondaryButton(ButtonSpec buttonSpec) {
            setButtonAt(1, buttonSpec);
            return self;
        }

        private void appendButton(ButtonSpec buttonSpec) {
            ensureButtonList();
            buttonSpecs.add(buttonSpec);
        }

        /**
         * Appends to the end. Once the list exceeds two entries the vertical flag is set, because
         * horizontal mode shows only two buttons; this method never sets it back to false.
         */
        public T addButton(ButtonSpec buttonSpec) {
            appendButton(buttonSpec);
            if (buttonSpecs.size() > 2) {
                arguments.putBoolean("key_buttons_vertical", true);
            }
            return self;
        }

        /**
         * Appends and forces vertical mode whatever the count.
         */
        public T addVerticalButton(ButtonSpec buttonSpec) {
            appendButton(buttonSpec);
            arguments.putBoolean("key_buttons_vertical", true);
            return self;
        }

        /**
         * More than two buttons keep vertical mode even when false is passed; for example three
         * buttons with vertical false still store true. The list must already exist when this is
         * called.
         */
        public T setButtonsVertical(boolean vertical) {
            arguments.putBoolean("key_buttons_vertical", vertical || (buttonSpecs.size() > 2));
            return self;
        }

        public T setDismissListener(DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return self;
        }

        public T setCancelListener(DialogInterface.OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return self;
        }

        /**
         * Hands the Bundle, button list and listeners to the fragment constructor; the listeners
         * go to fields, not the Bundle.
         */
        public GenericDialogFragment build() {
            return new GenericDialogFragment(arguments, buttonSpecs, dismissListener, cancelListener);
        }
    }

    /**
     * Concrete builder with no additions; subclasses of BaseBuilder can add their own setters and
     * keep chaining.
     */
    public static class Builder extends BaseBuilder<Builder> {
        public Builder() {
            super(Builder.class);
        }
    }

    /* new instance methods */

    public static GenericDialogFragment newInstance(@StringRes int title, @StringRes int body,
                                                    @StringRes int buttonText, DialogInterface.OnDismissListener d) {
        // One-button dialog from string resources; the button has no click listener, so it only
        // dismisses.
        Builder builder = new Builder();
        return builder.setTitleRes(title)
                .setBodyRes(body)
                .setDismissListener(d)
                .setPrimaryButton(new ButtonSpec.ButtonSpecBuilder().setTextRes(buttonText).build())
                .build();
    }

    public static GenericDialogFragment newInstance(String title, String body,
                                                    String buttonText, DialogInterface.OnDismissListener d) {
        Builder builder = new Builder();
        return builder.setTitle(title)
                .setBody(body)
                .setDismissListener(d)
                .setPrimaryButton(new ButtonSpec.ButtonSpecBuilder().setText(buttonText).build())
                .build();
    }

    /**
     * Same as above but the single button uses R.string.ok as its label.
     */
    public static GenericDialogFragment newInstance(@StringRes int title, @StringRes int body, DialogInterface.OnDismissListener d) {
        Builder builder = new Builder();
        return builder.setTitleRes(title)
                .setBodyRes(body)
                .setDismissListener(d)
                .setPrimaryButton(new ButtonSpec.ButtonSpecBuilder().setTextRes(R.string.ok).build())
                .build();
    }

    public static GenericDialogFragment newInstance(String title, String body, DialogInterface.OnDismissListener d) {
        Builder builder = new Builder();
        return builder.setTitle(title)
                .setBody(body)
                .setDismissListener(d)
                .setPrimaryButton(new ButtonSpec.ButtonSpecBuilder().setTextRes(R.string.ok).build())
                .build();
    }

    /**
     * Two-button horizontal dialog without a cancel listener; it delegates to the full overload
     * with null and false.
     */
    public static GenericDialogFragment newInstance(int title, int body, int primaryButtonTextRes, int secondaryButtonTextRes,
                                                    DialogInterface.OnClickListener primaryButtonClickListener, DialogInterface.OnClickListener secondaryButtonClickListener,
                                                    DialogInterface.OnDismissListener dismissListener) {
        return newInstance(title, body, primaryButtonTextRes, secondaryButtonTextRes, primaryButtonClickListener, secondaryButtonClickListener, dismissListener, null, false);
    }

    public static GenericDialogFragment newInstance(int title, int body, int primaryButtonTextRes, int secondaryButtonTextRes,
                                                    DialogInterface.OnClickListener primaryButtonClickListener, DialogInterface.OnClickListener secondaryButtonClickListener,
                                                    DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener) {
        return newInstance(title, body, primaryButtonTextRes, secondaryButtonTextRes,
                primaryButtonClickListener, secondaryButtonClickListener, dismissListener, cancelListener, false);
    }

    /**
     * Same two-button dialog with the buttons stacked vertically.
     */
    public static GenericDialogFragment newVerticalInstance(int title, int body, int primaryButtonTextRes, int secondaryButtonTextRes,
                                                    DialogInterface.OnClickListener primaryButtonClickListener, DialogInterface.OnClickListener secondaryButtonClickListener,
                                                    DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener) {
        return newInstance(title, body, primaryButtonTextRes, secondaryButtonTextRes,
                primaryButtonClickListener, secondaryButtonClickListener, dismissListener, cancelListener, true);
    }

    public static GenericDialogFragment newInstance(int title, int body, int primaryButtonTextRes, int secondaryButtonTextRes,
                                                    DialogInterface.OnClickListener primaryButtonClickListener, DialogInterface.OnClickListener secondaryButtonClickListener,
                                                    DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener, boolean buttonsVertical) {
        // setButtonsVertical is called after both buttons are added, so the list exists and its
        // size of 2 leaves the flag equal to buttonsVertical.
        Builder builder = new Builder();
        return builder.setTitleRes(title)
                .setBodyRes(body)
                .setDismissListener(dismissListener)
                .setCancelListener(cancelListener)
                .setPrimaryButton(new ButtonSpec.ButtonSpecBuilder().setTextRes(primaryButtonTextRes).setClickListener(primaryButtonClickListener).build())
                .setSecondaryButton(new ButtonSpec.ButtonSpecBuilder().setTextRes(secondaryButtonTextRes).setClickListener(secondaryButtonClickListener).build())
                .setButtonsVertical(buttonsVertical)
                .build();
    }

    /**
     * Two-button dialog with a styled title and a small centre image; each width or margin
     * resource may be -1 to leave that setting unchanged.
     */
    public static GenericDialogFragment newInstance(int smallCenterImage, int smallCenterImageMaxWidthRes, int smallCenterImageWidthRes,
                                                    int smallCenterImageMarginTopRes, int smallCenterImageMarginLeftRes,
                                                    int smallCenterImageMarginRightRes, int smallCenterImageMarginBottomRes,
                                                    int title, int titleTextStyle, int body,
                                                    int primaryButtonTextRes, int secondaryButtonTextRes,
                                                    DialogInterface.OnClickListener primaryButtonClickListener, DialogInterface.OnClickListener secondaryButtonClickListener,
                                                    DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener, boolean buttonsVertical) {
        Builder builder = new Builder();
        return builder.setTitleSpec(new TextSpec.TextSpecBuilder().setTextRes(title).setStyle(titleTextStyle).build())
                .setBodyRes(body)
                .setSmallCenterImageSpec(new ImageSpec.ImageSpecBuilder().setDrawableRes(smallCenterImage)
                        .setMaxWidthRes(smallCenterImageMaxWidthRes)
                        .setWidthRes(smallCenterImageWidthRes)
                        .setMarginTopRes(smallCenterImageMarginTopRes)
                        .setMarginLeftRes(smallCenterImageMarginLeftRes)
                        .setMarginRightRes(smallCenterImageMarginRightRes)
                        .setMarginBottomRes(smallCenterImageMarginBottomRes).build())
                .setDismissListener(dismissListener)
                .setCancelListener(cancelListener)
                .setPrimaryButton(new ButtonSpec.ButtonSpecBuilder().setTextRes(primaryButtonTextRes).setClickListener(primaryButtonClickListener).build())
                .setSecondaryButton(new ButtonSpec.ButtonSpecBuilder().setTextRes(secondaryButtonTextRes).setClickListener(secondaryButtonClickListener).build())
                .setButtonsVertical(buttonsVertical)
                .build();
    }

    /**
     * Two-button dialog from plain strings, horizontal, without a cancel listener.
     */
    public static GenericDialogFragment newInstance(String title, String body, String primaryButtonText, String secondaryButtonText,
                                                    DialogInterface.OnClickListener primaryButtonClickListener, DialogInterface.OnClickListener secondaryButtonClickListener,
                                                    DialogInterface.OnDismissListener dismissListener) {
        return newInstance(title, body, primaryButtonText, secondaryButtonText,
                primaryButtonClickListener, secondaryButtonClickListener, dismissListener, false);
    }

    public static GenericDialogFragment newInstance(String title, String body, String primaryButtonText, String secondaryButtonText,
                                                    DialogInterface.OnClickListener primaryButtonClickListener, DialogInterface.OnClickListener secondaryButtonClickListener,
                                                    DialogInterface.OnDismissListener dismissListener, boolean buttonsVertical) {
        Builder builder = new Builder();
        return builder.setTitle(title)
                .setBody(body)
                .setDismissListener(dismissListener)
                .setPrimaryButton(new ButtonSpec.ButtonSpecBuilder().setText(primaryButtonText).setClickListener(primaryButtonClickListener).build())
                .setSecondaryButton(new ButtonSpec.ButtonSpecBuilder().setText(secondaryButtonText).setClickListener(secondaryButtonClickListener).build())
                .setButtonsVertical(buttonsVertical)
                .build();
    }

}
