/*
 * Subclasses supply onPostExecute to use the result. execute must be given latitude first, then
 * longitude.
 */
package ua.landefen.quiktrak.Tools;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes one position, given as latitude and longitude, off the UI thread, since the
 * lookup may go over the network. onPostExecute gets the addresses found, or null when it failed.
 */
public abstract class AddressLookup extends AsyncTask<Double, Void, List<Address>> {
    private final Geocoder geocoder;

    public AddressLookup(Context context) {
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    @Override
    protected List<Address> doInBackground(Double... position) {
        try {
            // position[0] is latitude and position[1] is longitude; fewer than two values throws
            // ArrayIndexOutOfBoundsException. At most one address is asked for.
            return geocoder.getFromLocation(position[0], position[1], 1);
        } catch (IOException e) {
            e.printStackTrace();
            // A network or service failure yields null, so onPostExecute must check for null as
            // well as for an empty list.
            return null;
        }
    }
}
