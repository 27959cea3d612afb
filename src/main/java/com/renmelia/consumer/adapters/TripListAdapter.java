/*
 * Feeds a sectioned list with pinned headers, grouping trip summaries into one section per
 * calendar month. The constructor runs groupByMonth, which rebuilds the sections list. The count,
 * item and id methods then read that list. The two view methods inflate or reuse rows and bind
 * either a section title or a trip's date, price, pickup, destination and cancelled state. Month
 * and year are worked out in each trip's own time zone from TripSorter, so two trips at the same
 * instant can fall into different months. Calling groupByMonth again replaces every section.
 */
package com.renmelia.consumer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.TripSummaryList;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.consumer.utils.TripSorter;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class TripListAdapter extends SectionedBaseAdapter {

    private final Context context;
    /**
     * Holds one entry per run of consecutive trips sharing a month and year, in the order the
     * trips were given. The read methods treat null as having no sections.
     */
    private List<TripSection> sections; // by month

    public TripListAdapter(Context context, List<TripSummaryList.TripSummary> trips) {
        this.context = context;
        groupByMonth(trips);
    }

    /**
     * Walks the trips once and opens a new section whenever the month or year differs from the
     * previous trip's, so only neighbouring trips merge. For example, January, January, February,
     * January gives three sections: January, February, then January again. Input order is kept
     * within and across sections. An empty list gives no sections, and a null list throws in the
     * for-each loop.
     */
    public void groupByMonth(List<TripSummaryList.TripSummary> trips) {
        sections = new ArrayList<TripSection>();

        // -1 matches no Calendar month or year, so the first trip always opens a section and
        // currentSection is never dereferenced while null.
        int previousMonth = -1;
        int previousYear = -1;
        TripSection currentSection = null;

        for (TripSummaryList.TripSummary trip : trips) {
            TimeZone timeZone = TripSorter.timeZoneOf(trip);

            // Start a new section if this is a new month

            Calendar tripCal = Calendar.getInstance();
            tripCal.setTimeInMillis(trip.getTimestampMillis());
            // Setting the zone after the instant keeps the same instant, and the get calls below
            // then read month and year in the trip's zone.
            tripCal.setTimeZone(timeZone);

            // Calendar.MONTH is zero-based, with January as 0. It is only compared here and never
            // displayed.
            int tripMonth = tripCal.get(Calendar.MONTH);
            int tripYear = tripCal.get(Calendar.YEAR);

            if (tripMonth != previousMonth || tripYear != previousYear) {
                currentSection = new TripSection();
                // The title is the month name formatted in the trip's zone, a space, then the year
                // from the same zoned calendar.
                currentSection.title = DateTimeUtils.formatMonthNameInZone(
                        trip.getTimestampMillis(), timeZone) + " " + tripCal.get(Calendar.YEAR);
                currentSection.trips = new ArrayList<TripSummaryList.TripSummary>();
                sections.add(currentSection);
                previousMonth = tripMonth;
                previousYear = tripYear;
            }

            currentSection.trips.add(trip);
        }
    }

    @Override
    public Object getItem(int section, int position) {
        // Returns null when there are no sections. An out-of-range section or position throws from
        // the list lookup.
        return sections == null ? null : sections.get(section).trips.get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        // Turns (section, position) into a flat index by adding the sizes of all earlier sections.
        // With sections of 3 and 2 trips, section 1 position 1 gives 3 + 1 = 4. Ids are therefore
        // unique within one grouping but shift when the trips are regrouped.
        if (sections != null) {
            // Add the counts of the items in previous sections
            for (int i = 0; i < section; ++i) {
                position += getCountForSection(i);
            }
        }
        return position;
    }

    @Override
    public int getSectionCount() {
        return sections == null ? 0 : sections.size();
    }

    @Override
    public int getCountForSection(int section) {
        return sections == null ? 0 : sections.get(section).trips.size();
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        TripSectionViewHolder holder;

        // A new header view is inflated and its child views are looked up once, then cached in a
        // holder stored as the view's tag. A recycled view only fetches that holder back, which
        // relies on recycled headers having come from this method.
        if (convertView == null) {
            holder = new TripSectionViewHolder();

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.trip_section_item, parent, false);

            holder.dateText = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_date);
            holder.totalText = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_total);

            convertView.setTag(holder);
        } else {
            holder = (TripSectionViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        TripSection sectionItem = sections.get(section);
        holder.dateText.setText(sectionItem.title);

        // Section headers never show a total, so the total view is hidden on every bind.
        holder.totalText.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        TripItemViewHolder holder;

        // Uses the same pattern as the header: inflate and look up views once, then reuse them
        // through the tag.
        if (convertView == null) {
            holder = new TripItemViewHolder();

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.trip_list_item, parent, false);

            holder.dateText = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_date);
            holder.upcomingText = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_upcoming);
            holder.pickupToDestImage = (ImageView) ViewUtils.findViewIn(convertView, R.id.imageview_pickup_to_dest);
            holder.destImage = (ImageView) ViewUtils.findViewIn(convertView, R.id.imageview_dest);
            holder.totalText = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_total);
            holder.pickupText = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_pickup);
            holder.destText = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_dest);
            holder.cancelledText = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_cancelled);

            convertView.setTag(holder);
        } else {
            holder = (TripItemViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        TripSummaryList.TripSummary trip = (TripSummaryList.TripSummary) getItem(section, position);
        // The city config is used only by the price formatter below.
        CityConfig cityConfig = CityRegistry.findCity(trip.getCity());
        TimeZone timeZone = TripSorter.timeZoneOf(trip);

        holder.dateText.setText(
                DateTimeUtils.formatDayMonthAndTimeInZone(
                        context, trip.getTimestampMillis(), timeZone));

        // This adapter always hides the upcoming label.
        holder.upcomingText.setVisibility(View.GONE);

        Calendar tripCal = Calendar.getInstance();
        tripCal.setTimeInMillis(trip.getTimestampMillis());
        tripCal.setTimeZone(timeZone);

        double amount = trip.getAmount();
        // A negative amount hides the total, while zero and above are shown, in a different grey
        // when the trip is cancelled. Both branches set visibility because a reused row may come
        // from a trip in the other case.
        if (amount >= 0.0) {
            holder.totalText.setVisibility(View.VISIBLE);

            holder.totalText.setTextColor(context.getResources().getColor(
                    trip.isCancelled() ? R.color.hailo_grey_c : R.color.hailo_grey_a));

            String formattedAmount = PriceFormatter.formatPrice(cityConfig, trip.getCurrency(), amount, true);
            holder.totalText.setText(formattedAmount);
        } else {
            holder.totalText.setVisibility(View.GONE);
        }

        holder.pickupText.setText(trip.getPickup().getFormattedAddress());

        // The second address line shows the dropoff when there is one, otherwise the destination.
        // With neither, the arrow image, destination icon and destination text are all hidden.
        // Visibility is set in both branches for the same reuse reason.
        if (trip.hasDropoff() || trip.hasDestination()) {
            holder.pickupToDestImage.setVisibility(View.VISIBLE);
            holder.destImage.setVisibility(View.VISIBLE);
            holder.destText.setVisibility(View.VISIBLE);

            if (trip.hasDropoff()) {
                holder.destText.setText(trip.getDropoff().getFormattedAddress());
            } else {
                holder.destText.setText(trip.getDestination().getFormattedAddress());
            }
        } else {
            holder.pickupToDestImage.setVisibility(View.GONE);
            holder.destImage.setVisibility(View.GONE);
            holder.destText.setVisibility(View.GONE);
        }

        holder.cancelledText.setVisibility(trip.isCancelled() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Represents one month group: its display title and its trips in input order.
     */
    private static class TripSection {
        String title;
        List<TripSummaryList.TripSummary> trips;
    }

    private static class TripSectionViewHolder {
        TextView dateText;
        TextView totalText;
    }

    /**
     * Caches the child views of a trip row so they are looked up only when the row is inflated.
     */
    private static class TripItemViewHolder {
        TextView dateText;
        TextView upcomingText;

        ImageView pickupToDestImage;
        ImageView destImage;
        TextView totalText;
        TextView pickupText;
        TextView destText;
        TextView cancelledText;
    }
}
