/*
 * Shows a list of countries with their dialling codes, ticks the one passed in, scrolls to it and
 * reports the chosen country code. newInstance stores the initial code in the arguments and the
 * listener in a field. onCreate loads the country list and works out the tick position once.
 * onCreateView builds the adapter from that position, and onStart scrolls to it. The listener
 * hears each selection and each dismissal.
 */
package com.renmelia.consumer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.cities.PhoneNumber;

import java.util.List;

public class CountryCodeDialogFragment extends HailoDialogFragment {

    private CountrySelectionListener listener;

    List<PhoneNumber> countries;

    private String selectedCountryCode;

    private int selectedIndex;

    ListView listView;

    /**
     * The code goes into the arguments bundle so it survives recreation; the listener is held only
     * in the field.
     */
    public static CountryCodeDialogFragment newInstance(String countryCode, CountrySelectionListener listener) {
        CountryCodeDialogFragment dialog = new CountryCodeDialogFragment();
        Bundle args = new Bundle();
        args.putString("selected_country_code", countryCode);
        dialog.setArguments(args);
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(CountrySelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_country_code;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // countries and selectedIndex must be set here, because onCreateView builds the adapter
        // from them.
        countries = CityRegistry.getCountries(getActivity());
        selectedCountryCode = getArguments().getString("selected_country_code");
        selectedIndex = findSelectedIndex();
    }

    /**
     * A case-insensitive linear search. When no entry matches it returns 0, so the first country
     * shows the tick.
     */
    private int findSelectedIndex() {
        for (int index = 0; index < countries.size(); index++) {
            if (selectedCountryCode.equalsIgnoreCase(countries.get(index).getCountryCode())) {
                return index;
            }
        }
        return 0;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = super.onCreateView(inflater, container, savedInstanceState);

        listView = ((ListView) baseView.findViewById(R.id.listview_country_code));
        listView.setAdapter(new CountryCodeAdapter(getActivity(), countries, selectedIndex));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the selection is reported, and onDismiss below
                // also sends onDismissed to the same listener.
                CountryCodeDialogFragment.this.dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onCountrySelected(countries.get(position).getCountryCode());
                }
            }
        });

        return baseView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting to the list view delays the scroll until the view's queued work runs, after it
        // has been attached and laid out.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(selectedIndex);
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    private static class CountryCodeAdapter extends ArrayAdapter<PhoneNumber> {

        private int selectedPosition;

        public CountryCodeAdapter(Context context, List<PhoneNumber> numbers, int selectedPosition) {
            // Resource id 0 is fine because getView below inflates its own row layout.
            super(context, 0, numbers);
            this.selectedPosition = selectedPosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhoneNumber item = getItem(position);

            CountryCodeViewHolder holder;

            // Rows are recycled: a new row stores a view holder as its tag, and a reused row reads
            // that holder back instead of looking up its views again.
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_code_list_item, parent, false);
                holder = new CountryCodeViewHolder();

                holder.countryText = (TextView) convertView.findViewById(R.id.textview_country);
                holder.tickView = convertView.findViewById(R.id.tickbox);

                convertView.setTag(holder);
            } else {
                holder = (CountryCodeViewHolder) convertView.getTag();
            }

            // Row text is the country name followed by the dialling code in brackets.
            holder.countryText.setText(item.getCountryName(getContext()) + " (" + item.getDialingCode() + ")");
            // INVISIBLE rather than GONE keeps the tick's space, so row text lines up whether or
            // not the row is ticked.
            holder.tickView.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);


            return convertView;
        }

        private static class CountryCodeViewHolder {
            TextView countryText;
            View tickView;
        }
    }

    public interface CountrySelectionListener {
        public void onCountrySelected(String countryCode);
        public void onDismissed();
    }
}
