/*
 * Shows a list of tracked assets, one row per TrekObj, with its name, an online, offline or moving
 * state and a vehicle icon, and narrows the list by a name search. Two lists are kept:
 * allAssetTrekList is the source for searching, and assetTrekList is what getCount, getItem and
 * getView read. The filter builds a new list from the source and swaps it into assetTrekList on
 * publish. The GPSInfo list is stored but not read here.
 */
package ua.landefen.quiktrak.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ua.landefen.quiktrak.Models.GPSInfo;
import ua.landefen.quiktrak.Models.TrekObj;
import ua.landefen.quiktrak.R;

public class AssetAdapter extends BaseAdapter implements Filterable {

    /**
     * Starts as the same list object as allAssetTrekList; after filtering it is either a new
     * subset list or the source list again.
     */
    private ArrayList<TrekObj> assetTrekList;
    private ArrayList<TrekObj> allAssetTrekList;
    private ArrayList<GPSInfo> gpsInfoArrayList;
    private static final String TAG = "AssetAdapter";
    private final LayoutInflater inflater;
    private Activity context;
    /**
     * Parses positionTime strings such as 2016-03-01T10:15:00, with no zone suffix; the
     * constructor sets GMT so they are read as UTC.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public AssetAdapter(Activity context,ArrayList<TrekObj> assetTrekList,ArrayList<GPSInfo> gpsInfos) {
        this.inflater = LayoutInflater.from(context);
        this.assetTrekList = assetTrekList;
        this.allAssetTrekList = assetTrekList;
        this.context = context;
        this.gpsInfoArrayList = gpsInfos;
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public int getCount() {
        return assetTrekList.size();
    }

    @Override
    public Object getItem(int position) {
        return assetTrekList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        Holder holder;
        final TrekObj trekObj = assetTrekList.get(position);
        // A recycled row already carries its Holder as a tag, so the view lookups run only when a
        // row is first inflated.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.item_asset, parent, false);
            holder = new Holder();
            holder.name = (TextView) rowView.findViewById(R.id.asset_item_name);
            holder.state = (TextView) rowView.findViewById(R.id.asset_state);
            holder.icon = (ImageView) rowView.findViewById(R.id.asset_item_icon);
            rowView.setTag(holder);
        } else {
            holder = (Holder) rowView.getTag();
        }
        holder.name.setText(trekObj.name);
        try {
            Date date = format.parse(trekObj.positionTime);
            Calendar cal = Calendar.getInstance();
            Date presentDate = cal.getTime();
            // positions older than two hours count as offline
            presentDate.setHours(presentDate.getHours() -2 );
            if (date.before(presentDate)) {
                holder.state.setSelected(false);
                holder.state.setText(context.getString(R.string.offline));
                holder.state.setTextColor(context.getResources().getColor(R.color.gray));
            } else {
                holder.state.setSelected(true);
                holder.state.setText(context.getString(R.string.online));
                holder.state.setTextColor(context.getResources().getColor(R.color.blue));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Any non-zero speed overrides the online or offline text and color, giving for example
        // "Moving, 12.5 km/h" in green.
        if (Float.valueOf(trekObj.speed) != 0){
            holder.state.setTextColor(context.getResources().getColor(R.color.green));
            holder.state.setText(String.format("%s, %s km/h", context.getString(R.string.moving),trekObj.speed));
        }
        // Substring checks run in order, so an icon name with both "bike" and "boat" gets the bike
        // image; anything unmatched falls back to the car.
        if (trekObj.icon.contains("motorcycle") || trekObj.icon.contains("bike")) {
            holder.icon.setImageResource(R.drawable.icon_bike);
        } else if (trekObj.icon.contains("boat") || trekObj.icon.contains("liner") || trekObj.icon.contains("steamer") || trekObj.icon.contains("yatch")) {
            holder.icon.setImageResource(R.drawable.icon_boat);
        }
        else holder.icon.setImageResource(R.drawable.icon_car);

        return rowView;
    }

    private static class Holder {
        TextView name;
        TextView state;
        ImageView icon;

    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<TrekObj> filteredItems = getFilteredItems(constraint);

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItems;

                return filterResults;
            }



            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                assetTrekList = (ArrayList<TrekObj>) results.values;
                notifyDataSetChanged();
            }

            private ArrayList<TrekObj> getFilteredItems(CharSequence constraint) {
                ArrayList<TrekObj> filteredItems = new ArrayList<>();

                // A null or empty query returns the full source list itself, not a copy.
                if (constraint != null && constraint.length() > 0) {

                    String filter = constraint.toString().toLowerCase();

                    for (TrekObj trek : allAssetTrekList) {

                        // Matching is a case-insensitive substring test on the name only, so "van"
                        // matches "Caravan 2".
                        if (trek.name.toLowerCase().contains(filter)) {
                            filteredItems.add(trek);
                        }
                    }
                } else {
                    filteredItems = allAssetTrekList;
                }

                return filteredItems;
            }
        };
    }

    /**
     * Changes only what later searches scan; the rows shown stay the same until the filter runs
     * again.
     */
    public void setAllAssetTrekList(ArrayList<TrekObj> allAssetTrekList) {
        this.allAssetTrekList = allAssetTrekList;
    }
}
