package com.landero.banking.simba.activity.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.landero.banking.mobile.interfaces.ICountry;
import com.landero.banking.simba.R;

import java.util.List;

/**
 * Country adapter class
 */
public class CountryAdapter extends SimpleArrayAdapter<ICountry> {

    private final String TAG = getClass().getSimpleName();

    /**
     * Country adapter class constructor
     * @param context Application context
     * @param resource Row layout
     * @param countries List of countries
     */
    public CountryAdapter(Context context, int resource, List<ICountry> countries) {
        super(context, resource, countries);
    }

    /**
     * Layouts with reused holder, so store reference to holder here
     * @param convertView
     */
    @Override
    public <T> View getItemView(View convertView, T item, boolean isViewRecycled){
        ViewHolder holder;

        // Uses the superclass field mIsViewRecycled, not the isViewRecycled parameter.
        if (mIsViewRecycled)
        {
            holder = (ViewHolder) convertView.getTag(R.integer.viewHolder);
        }
        else
        {
            holder = new ViewHolder();
            holder.tv = (TextView) convertView
                    .findViewById(R.id.upnPaymentCountryItem_description);

            convertView.setTag(R.integer.viewHolder, holder);
        }

        ICountry notificationItem = (ICountry) item;

        holder.tv.setText(notificationItem.getName());
        return convertView;
    }

    /**
     * View holder for country rows
     */
    static class ViewHolder {
        TextView tv;
    }
}
