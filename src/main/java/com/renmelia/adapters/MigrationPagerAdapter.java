/*
 * Shows a fixed list of pages in a ViewPager and, while the user swipes, blends the pager
 * background from one page's color to the next and sets the status bar to a darker shade of that
 * color. The constructor builds every fragment and resolves every color resource once, into two
 * arrays indexed like the pages array, so getItem and the scroll callback only read by position.
 * The blending runs only once this adapter is also added to the pager as a page-change listener,
 * which the constructor does not do.
 */
package com.renmelia.adapters;

import android.animation.ArgbEvaluator;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.renmelia.HailoBaseActivity;
import com.renmelia.fragments.MigrationPagerFragment;
import com.renmelia.utils.ColorUtils;

public class MigrationPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private PageInfo[] pages;
    private ViewPager viewPager;
    private MigrationPagerFragment[] fragments;
    private HailoBaseActivity activity;
    private ArgbEvaluator colorEvaluator;
    /**
     * Resolved ARGB colors, one per page, so scrolling never looks up resources.
     */
    private int[] colors;

    public MigrationPagerAdapter(HailoBaseActivity activity, FragmentManager fragmentManager,
                                 ViewPager viewPager, final PageInfo[] pages) {
        super(fragmentManager);
        this.activity = activity;
        this.viewPager = viewPager;
        this.pages = pages;
        this.colorEvaluator = new ArgbEvaluator();
        this.colors = new int[pages.length];
        Resources res = activity.getResources();
        fragments = new MigrationPagerFragment[pages.length];
        for (int i = 0; i < pages.length; i++) {
            fragments[i] = MigrationPagerFragment.newInstance(pages[i].getTitleRes(), pages[i].getSubtitleRes(),
                    pages[i].getImageRes(), pages[i].getColorRes());
            colors[i] = res.getColor(pages[i].getColorRes());
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Zero pixels of offset means the page at position is fully shown, so its own color is
        // used unchanged.
        if (positionOffsetPixels == 0) {
            viewPager.setBackgroundColor(colors[position]);
            activity.setStatusBarColor(ColorUtils.darker(colors[position]));
        } else if (positionOffset > 0 && positionOffset < 1) {
            // Mixes the two neighbouring colors in proportion to the offset; at 0.25 the result
            // lies a quarter of the way from this page's color to the next one's.
            int newColor = (int) colorEvaluator.evaluate(positionOffset, colors[position], colors[position + 1]);
            viewPager.setBackgroundColor(newColor);
            activity.setStatusBarColor(ColorUtils.darker(newColor));
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public static class PageInfo {

        private int titleRes;
        private int subtitleRes;
        private int imageRes;
        private int colorRes;

        /**
         * Arguments come in the order image, subtitle, title, color, which differs from the field
         * order, so callers must pass them in this order.
         */
        public PageInfo(int imageRes, int subtitleRes, int titleRes, int colorRes) {
            this.titleRes = titleRes;
            this.subtitleRes = subtitleRes;
            this.imageRes = imageRes;
            this.colorRes = colorRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getSubtitleRes() {
            return subtitleRes;
        }

        public int getImageRes() {
            return imageRes;
        }

        public int getColorRes() {
            return colorRes;
        }
    }
}
