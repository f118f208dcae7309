/*
 * Hosts the airport tabs in a ViewPager and remembers which tab is showing. onCreate reads the
 * ICAO code and the starting page from the arguments "ICAO" and "PAGE". onCreateView wires an
 * AirportPagerAdapter through the child fragment manager and jumps to that page. onPageSelected
 * then keeps page up to date and rebuilds the activity's options menu, so the menu can follow the
 * current tab; getPage exposes the same value to callers.
 */
package org.syrivan.airport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import org.syrivan.aviatool.donate.R;

public class AirportPagerFragment extends Fragment implements ViewPager.OnPageChangeListener {

	private String icao;
	private int page;
	private View pagerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so the page field, across configuration changes, so the pager
		// reopens on the last selected tab instead of the one in the arguments.
		setRetainInstance(true);
		Bundle args = getArguments();
		if (args != null) {
			icao = args.getString("ICAO");
			try {
				// Bundle.getInt returns 0 when "PAGE" is absent, so the first tab is the default.
				page = args.getInt("PAGE");
			} catch (Exception e) {
				Crashlytics.logException(e);
				page = 0;
				Log.e("AirportViewPager", "onCreate()", e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		pagerView = inflater.inflate(R.layout.airport_pager, container, false);
		// A child manager nests the tab fragments inside this fragment, so they are saved and
		// restored along with it.
		FragmentManager fm = getChildFragmentManager();
		AirportPagerAdapter viewPagerAdapter = new AirportPagerAdapter(getActivity(), fm, icao); 
		ViewPager mViewPager = (ViewPager) pagerView.findViewById(R.id.pager);
		mViewPager.addOnPageChangeListener(this);
		mViewPager.setAdapter(viewPagerAdapter);
		PagerTabStrip pts = (PagerTabStrip) pagerView.findViewById(R.id.pager_header);
		pts.setTabIndicatorColorResource(R.color.colorPrimary);
		pts.setDrawFullUnderline(true);			
		// Must come after setAdapter; for a page other than 0 it also fires onPageSelected through
		// the listener added above.
		mViewPager.setCurrentItem(page);
		return pagerView;
	}
	
	public int getPage() {
		return page;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Do nothing.
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Do nothing.
	}

	@Override
	public void onPageSelected(int position) {
		// Stored so that getPage and a recreated view both reflect the tab the user last chose.
		page = position;
		try {
			FragmentActivity activity = getActivity();
			if (activity instanceof AppCompatActivity)
				((AppCompatActivity)activity).supportInvalidateOptionsMenu();
		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.e("AirportViewPager", "onPageSelected()", e);
		}
	}

}
