/*
 * Groups a list of trips into month sections for a pinned-header list and renders each section
 * header and trip row. groupTripsByMonth walks the trips in the given order and starts a new
 * Section whenever the month, computed in the trip's own time zone, changes. It also accumulates a
 * per-section total, which applySectionTotal formats when the section closes. The
 * SectionedBaseAdapter callbacks then read the sections list by section and position, reusing
 * header and row views through holders stored as view tags.
 */
package com.renmelia.consumer.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.consumer.utils.SafeNumbers;
import com.renmelia.consumer.utils.TripSorter;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public final class TripSectionedAdapter extends SectionedBaseAdapter {

    private final Context         context;
    /** sections */
    private List<Section>         sections;

    /**
     * Sections are built right away, so the adapter is usable from construction; trips must be
     * non-null because groupTripsByMonth iterates it directly.
     */
    public TripSectionedAdapter(final Context context, final List<Trip> trips) {
        this.context = context;
        groupTripsByMonth(trips);
    }

    /**
     * Replaces the sections list wholesale and does not call notifyDataSetChanged, so a caller
     * regrouping an attached adapter must do that itself. Only consecutive trips with the same
     * month key share a section, so a month that reappears after another month opens a second
     * section with the same title.
     */
    public void groupTripsByMonth(final List<Trip> trips) {
        this.sections = new ArrayList<Section>();
        Section lastSection = null;
        double sectionTotal = 0;
        String sectionTotalCurrency = null;
        CityConfig sectionTotalCity = null;

        int lastMonth = -1;
        for (final Trip trip : trips) {
            final CityConfig city = CityRegistry.findCity(trip.getCity());
            final String cityCurrency = city != null ? city.getCurrencyCode() : trip.getCurrency();
            final TimeZone timeZone = TripSorter.timeZoneOf(trip);
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(trip.getTimestamp());
            // Setting the zone after the instant makes YEAR and MONTH read in the trip's zone, so
            // a trip near midnight on a month boundary lands in its local month.
            cal.setTimeZone(timeZone);
            // The key is unique per year and month: year 10, month 11 gives 131, and year 11,
            // month 0 gives 132.
            final int month = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);

            if (month != lastMonth) {

                // Closes the previous section before a new one starts; on the first trip
                // lastSection is null and nothing is written.
                applySectionTotal(lastSection, sectionTotalCity, sectionTotalCurrency, sectionTotal);

                lastSection = new Section();

                lastSection.title = DateTimeUtils.formatMonthNameInZone(trip.getTimestamp(), timeZone) + " "
                        + cal.get(Calendar.YEAR);
                lastSection.trips = new ArrayList<Trip>();

                sections.add(lastSection);

                // The running total and its currency reset for each section.
                sectionTotalCity = null;
                sectionTotalCurrency = null;
                sectionTotal = 0;
            }
            lastMonth = month;

            lastSection.trips.add(trip);

            final double total = SafeNumbers.parseDouble(trip.getTotal());
            // Only trips that are neither charged nor active and have a non-zero total count. An
            // empty currency marker means mixed currencies were already seen, so any further trips
            // in this month are skipped.
            if (!trip.isCharged() && !trip.isActive() && total != 0 && (sectionTotalCurrency == null || sectionTotalCurrency.length() > 0)) {
                // the section total is only shown while all counted trips share one currency
                sectionTotal += total;
                // The first counted trip fixes the city and currency. For example, 10 and 5 in one
                // currency give 15; a third trip in another currency sets the marker to empty and
                // zeroes the total, so no total appears for that month.
                if (sectionTotalCurrency == null) {
                    sectionTotalCity = city;
                    sectionTotalCurrency = cityCurrency;
                } else if (!sectionTotalCurrency.equalsIgnoreCase(cityCurrency)) {
                    sectionTotalCurrency = "";
                    sectionTotal = 0;
                }
            }
        }

        // Closes the last section, because the loop only closes a section when the month changes.
        applySectionTotal(lastSection, sectionTotalCity, sectionTotalCurrency, sectionTotal);
    }

    private void applySectionTotal(Section lastSection, CityConfig sectionTotalCity, String sectionTotalCurrency,
            double sectionTotal) {
        // No total is written when the city of the first counted trip was not found in the
        // registry or the sum is not positive; total then stays null and the header hides it.
        if (lastSection != null && sectionTotalCity != null && sectionTotal > 0) {
            lastSection.total = PriceFormatter.formatPrice(sectionTotalCity, sectionTotalCurrency, sectionTotal, false);
        }
    }

    @Override
    public Object getItem(int section, int position) {
        return (sections == null) ? null : sections.get(section).trips.get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        // Ids count rows across sections, so with section sizes 3 and 2, section 1 position 1
        // gives 3 + 1 = 4.
        int id = position;
        if (sections != null) {
            for (int i = 0; i < section; i++) {
                id += getCountForSection(i);
            }
        }
        return id;
    }

    @Override
    public int getSectionCount() {
        return (sections == null) ? 0 : sections.size();
    }

    @Override
    public int getCountForSection(int section) {
        return (sections == null) ? 0 : sections.get(section).trips.size();
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Views are inflated and looked up only for new headers; recycled ones come back with
        // their holder in the tag.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.trip_section_item, parent, false);
            holder.date = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_date);
            holder.total = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_total);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        final Section sectionData = sections.get(section);
        holder.date.setText(sectionData.title);
        // A null or empty total hides the view, so the space collapses for months without a
        // single-currency sum.
        if (!TextUtils.isEmpty(sectionData.total)) {
            holder.total.setText(sectionData.total);
            holder.total.setVisibility(View.VISIBLE);
        } else {
            holder.total.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            holder = new ItemViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.trip_list_item, parent, false);
            holder.dateText = (TextView) convertView.findViewById(R.id.textview_date);
            holder.upcomingText = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_upcoming);
            holder.pickupToDestImage = (ImageView) ViewUtils.findViewIn(convertView, R.id.imageview_pickup_to_dest);
            holder.destImage = (ImageView) ViewUtils.findViewIn(convertView, R.id.imageview_dest);
            holder.totalText = (TextView) convertView.findViewById(R.id.textview_total);
            holder.pickupText = (TextView) convertView.findViewById(R.id.textview_pickup);
            holder.destText = (TextView) convertView.findViewById(R.id.textview_dest);
            holder.cancelledText = (TextView) convertView.findViewById(R.id.textview_cancelled);

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        final Trip tripData = (Trip) getItem(section, position);

        final CityConfig city = CityRegistry.findCity(tripData.getCity());
        final TimeZone timeZone = TripSorter.timeZoneOf(tripData);
        holder.dateText.setText(DateTimeUtils.formatDayMonthAndTimeInZone(context, tripData.getTimestamp(), timeZone));

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(tripData.getTimestamp());
        cal.setTimeZone(timeZone);

        // Charged trips show the day of the month in the trip's zone; all other trips hide this
        // view.
        holder.upcomingText.setVisibility(tripData.isCharged() ? View.VISIBLE : View.GONE);
        holder.upcomingText.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));

        final double total = SafeNumbers.parseDouble(tripData.getTotal());
        // A charged trip with a zero total hides the amount. Otherwise the amount is shown in
        // grey_c for active or charged trips and in grey_a for the rest.
        if (total == 0 && tripData.isCharged()) {
            holder.totalText.setVisibility(View.GONE);
        } else {
            holder.totalText.setVisibility(View.VISIBLE);
            if (tripData.isActive()) {
                holder.totalText.setTextColor(context.getResources().getColor(R.color.hailo_grey_c));
            } else {
                holder.totalText.setTextColor(context.getResources().getColor(
                        tripData.isCharged() ? R.color.hailo_grey_c : R.color.hailo_grey_a));
            }
            holder.totalText.setText(PriceFormatter.formatDecimal(total, city, 2));
        }

        holder.pickupText.setText(tripData.getAddressLine1());

        final boolean hasDestination = !TextUtils.isEmpty(tripData.getDestination1());
        // Without a destination, charged trips use INVISIBLE, keeping the space of the destination
        // views, while other trips collapse them with GONE.
        final int hiddenVisibility = tripData.isCharged() ? View.INVISIBLE : View.GONE;
        holder.pickupToDestImage.setVisibility(hasDestination ? View.VISIBLE : hiddenVisibility);
        holder.destImage.setVisibility(hasDestination ? View.VISIBLE : hiddenVisibility);
        holder.destText.setVisibility(hasDestination ? View.VISIBLE : hiddenVisibility);
        if (hasDestination) {
            holder.destText.setText(tripData.getDestination1());
        }

        // The cancelled label is shown for active trips and hidden for all others.
        if (tripData.isActive()) {
            holder.cancelledText.setVisibility(View.VISIBLE);
        } else {
            holder.cancelledText.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class HeaderViewHolder {
        TextView date;
        TextView total;
    }

    private static class ItemViewHolder {
        TextView  dateText;
        TextView  totalText;
        TextView  pickupText;
        TextView  destText;
        TextView  cancelledText;
        TextView  upcomingText;
        ImageView pickupToDestImage;
        ImageView destImage;
    }

    /**
     * total stays null unless applySectionTotal sets it, which the header checks before showing
     * it.
     */
    static class Section {
        String      title;
        String      total   = null;
        List<Trip>  trips;
    }
}
