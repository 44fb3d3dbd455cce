package com.landero.banking.simba.activity;

import android.app.Activity;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landero.android.gps.Locations;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.adapter.BranchOfficesAdapter;
import com.landero.banking.simba.activity.adapter.data.LocationDistanceComparator;
import com.landero.banking.simba.activity.data.ProgressStorage;
import com.landero.banking.simba.activity.storage.BranchOfficeStorage;
import com.landero.banking.simba.utils.DialogUtils;

import java.util.Collections;

/**
 * BranchOfficeCommonMethods class is holding all identical methods
 * for BranchOfficesList and BranchOfficesMap<br/>
 */
public class BranchOfficesCommonMethods {
	/**
	 * Static and shared: holds the simple class name of whichever screen last opened details,
	 * which BranchOfficeDetails uses for back and map navigation.
	 */
	public static String PARENT_ACTIVITY;
	private BranchOfficesAdapter mAdapter;
	private Locations mLocations;
	private final String TAG = getClass().getSimpleName();
	private ProgressBar mProgressBar;
	
	private Activity mActivity;
	
	public BranchOfficesCommonMethods(Activity activity, ProgressBar progressBar) {
		mActivity = activity;
		mProgressBar = progressBar;
	}
	
	public static final int sLayoutId = R.layout.branch_offices_list;

	/**
	 * Implements all common actions that are needed when BranchOffices list/map
	 * activity is created.
	 * 
	 * @param onItemClickLister
	 *            item click action
	 * @param progressStorage
	 *            progress indicator storage
	 */
	public void onCreate(View.OnClickListener onItemClickLister,
			ProgressStorage progressStorage) {
		View infoPanel = mActivity
				.findViewById(R.id.branchOfficeList_infoPanel);
		if (infoPanel != null) {
			((TextView) infoPanel.findViewById(R.id.refreshListBar_info))
					.setText(R.string.branchOffices_noInfo);
		}

		mAdapter = new BranchOfficesAdapter(
				mActivity,
				R.layout.branch_office_item,
				onItemClickLister, Locations.getLocation(),BranchOfficeStorage.getOffices());

		// The observer re-sorts the shared office list by distance whenever the adapter reports a
		// change.
		mAdapter.registerDataSetObserver(getDataSetObserver());
		// After a configuration change a progress dialog that was showing is restored, and in that
		// case no new retrieval starts.
		if (progressStorage != null && progressStorage.isShowingProgress) {
			DialogUtils.restoreProgress(mActivity);
		}
		if (progressStorage == null || !progressStorage.isShowingProgress) {
			// Offices are fetched only when the shared storage is empty, so loaded offices survive
			// activity recreation.
			if (BranchOfficeStorage.getOffices().isEmpty()) {
				BranchOfficeStorage.getOffices().retrieve(mAdapter, mActivity);
			}
		}
	}

	private DataSetObserver getDataSetObserver() {
		DataSetObserver dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				Location location = Locations.getLocation();
				// Without a known location the list keeps its retrieved order.
				if (location != null) {
					Collections.sort(BranchOfficeStorage.getOffices(),
							new LocationDistanceComparator(location));
				}
				super.onChanged();
			};
		};
		return dataSetObserver;
	}

	/**
	 * Implements actions that are needed to be activated on activity resume.
	 */
	public void onResume() {
		ListView listView = (ListView) mActivity.findViewById(R.id.branchOfficeList_listView);
		// Attaches the adapter only once; later calls leave the list as it is.
		if (listView.getAdapter() == null) {
			listView.setAdapter(mAdapter);
		}
	}

	/**
	 * Stops the GPS usage on current activity if any is started.
	 */
	public void stopGPS() {
		// Does nothing until startGPS has run.
		if (mLocations != null) {
			mLocations.remove();
		}
	}

	/**
	 * Packages retain data into object for later usage.
	 * 
	 * @return retain object with some data from the activity
	 */
	public Object onRetain() {
		// The progress flag is captured and the dialog hidden before the activity is torn down;
		// onCreate restores it from this flag.
		ProgressStorage progressStorage = new ProgressStorage(
				DialogUtils.isShowingProgress());
		if (progressStorage.isShowingProgress) {
			DialogUtils.hideProgress();
		}
		return progressStorage;
	}

	/**
	 * Performs refresh of the offices list. Should be called when refresh bar
	 * button is clicked or refresh menu item is selected. The view parameter is
	 * needed for usage of the method in xml layout definition.
	 * 
	 * @param ignored
	 *            not used
	 */
	public void refresh(View ignored) {
		// Hides the info panel before reloading.
		mActivity.findViewById(R.id.branchOfficeList_infoPanel)
				.setVisibility(View.GONE);
		BranchOfficeStorage.getOffices().retrieve(mAdapter, mActivity);
	}

	/**
	 * Selects current office on list/map for further use. Usually used when
	 * user clicks on one of the items in the list or pin on map.
	 * 
	 * @param view
	 *            View holding location id tag in it
	 * 
	 * @return selected office unique id
	 */
	public String selectOffice(View view) {
		// Both tags are keyed by resource ids and must hold Strings, or the cast throws.
		String locationId = (String) view.getTag(R.integer.bankLocationId);
		String locationType = (String) view.getTag(R.integer.bankType);
		Log.d(TAG, "Office: " + locationId + " was selected");
		BranchOffices.selectedOffice = BranchOfficeStorage.getOffices().getOfficeByUniqueId(locationId,locationType);
		return locationId;
	}
	
	/**
	 * Initializes/Starts the GPS service for current activity.
	 */
	public void startGPS() {
		mLocations = Locations.getInstance(mActivity.getApplicationContext(),
				getLocationListener());
		mLocations.getGPS();
		// Shows the cached location right away; the listener updates it when a fix arrives.
		setCurrentLocation(Locations.getLocation());
	}
	
	/**
	 * Sets the current location for current activity and adapter.
	 */
	private boolean setCurrentLocation(Location location) {
		// Returns false, changing nothing, when the adapter is not built yet or no location is
		// known.
		if (mAdapter != null) {
			if (location != null) {
				Log.d(TAG, "setCurrentLocation: " + location);
				mAdapter.setCurrentLocation(location);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns current activities location listener.
	 * 
	 * @return LocationListener
	 */
	private LocationListener getLocationListener() {
		return new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// Takes a single fix: stores it globally, updates the adapter, stops updates and
				// hides the progress bar.
				Locations.setLocation(location);
				setCurrentLocation(location);
				mLocations.remove();
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}
				Log.d(TAG, "lokacija: " + location.getLatitude() + " " + location.getLongitude());
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

		};
	}
}
