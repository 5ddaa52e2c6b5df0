package in.ellaria.utils.countrysAdapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over a CountryList: each row shows a country's name, in the given layout (a
 * TextView such as android.R.layout.simple_spinner_item) and as a drop-down row.
 */
public class CountryAdapter extends ArrayAdapter<CountryList.Country> {

    public CountryAdapter(Context context, int resource, CountryList countries) {
        super(context, resource, countries);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
