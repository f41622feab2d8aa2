/*
 * Supplies list rows for a fixed set of country entries, each drawn as a name, a numeric prefix
 * and a flag image. The static block fills DATA once, so the order of its calls is the row order
 * and the position index. The constructor hands DATA to ArrayAdapter, so the count and items
 * follow that list, while getView reads the entry for each position from DATA and fills a newly
 * inflated row. DATA is public, static and mutable, so a change to it reaches every adapter built
 * from it.
 */
package com.dalratix.android.izitalk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CountriesCustomAdapter extends ArrayAdapter<CountryCallingCode> {

	/**
	 * Shared by every instance; a position in this list equals a row position in any list using
	 * the adapter.
	 */
	public static final List<CountryCallingCode> DATA = new ArrayList<CountryCallingCode>();
	static {
		DATA.add(new CountryCallingCode(R.string.country_at, 43, R.drawable.at, "at")); // Austria
		DATA.add(new CountryCallingCode(R.string.country_be, 32, R.drawable.be, "be")); // Belgium
		DATA.add(new CountryCallingCode(R.string.country_hr, 385, R.drawable.hr, "hr")); // Croatia
		DATA.add(new CountryCallingCode(R.string.country_cz, 420, R.drawable.cz, "cz")); // Czech Republic
		DATA.add(new CountryCallingCode(R.string.country_dk, 45, R.drawable.dk, "dk")); // Denmark
		DATA.add(new CountryCallingCode(R.string.country_fi, 358, R.drawable.fi, "fi")); // Finland
		DATA.add(new CountryCallingCode(R.string.country_de, 49, R.drawable.de, "de")); // Germany
		DATA.add(new CountryCallingCode(R.string.country_hu, 36, R.drawable.hu, "hu")); // Hungary
		DATA.add(new CountryCallingCode(R.string.country_ie, 353, R.drawable.ie, "ie")); // Ireland
		DATA.add(new CountryCallingCode(R.string.country_it, 39, R.drawable.it, "it")); // Italy
		DATA.add(new CountryCallingCode(R.string.country_nl, 31, R.drawable.nl, "nl")); // Netherlands
		DATA.add(new CountryCallingCode(R.string.country_pl, 48, R.drawable.pl, "pl")); // Poland
		DATA.add(new CountryCallingCode(R.string.country_ro, 40, R.drawable.ro, "ro")); // Romania
		DATA.add(new CountryCallingCode(R.string.country_rs, 381, R.drawable.rs, "rs")); // Serbia
		DATA.add(new CountryCallingCode(R.string.country_sk, 421, R.drawable.sk, "sk")); // Slovakia
		DATA.add(new CountryCallingCode(R.string.country_si, 386, R.drawable.si, "si")); // Slovenia
		DATA.add(new CountryCallingCode(R.string.country_es, 34, R.drawable.es, "es")); // Spain
		DATA.add(new CountryCallingCode(R.string.country_se, 46, R.drawable.se, "se")); // Sweden
		DATA.add(new CountryCallingCode(R.string.country_ch, 41, R.drawable.ch, "ch")); // Switzerland
		DATA.add(new CountryCallingCode(R.string.country_ua, 380, R.drawable.ua, "ua")); // Ukraine
		DATA.add(new CountryCallingCode(R.string.country_gb, 44, R.drawable.gb, "gb")); // United Kingdom
	}

	Context mContext;
	private int mViewResourceId;

	/**
	 * The id is used as a whole row layout, which must contain the views countryName,
	 * countryPrefix and countryFlag that getView fills.
	 */
	public CountriesCustomAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId, DATA);
		mContext = context;
		mViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryCallingCode country = DATA.get(position);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(mViewResourceId, parent, false);
		TextView countryName = rowView
				.findViewById(R.id.countryName);
		countryName.setText(getContext().getString(
				country.getNameResId()));
		TextView countryPrefix = rowView
				.findViewById(R.id.countryPrefix);
		// Shown as a plain decimal with no sign, so the entry with code 385 displays "385".
		countryPrefix.setText(Integer.toString(country
				.getCode()));
		ImageView countryFlag = rowView
				.findViewById(R.id.countryFlag);
		countryFlag.setImageResource(country.getFlagResId());
		return rowView;
	}
}
