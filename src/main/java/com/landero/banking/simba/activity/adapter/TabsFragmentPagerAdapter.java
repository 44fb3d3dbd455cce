package com.landero.banking.simba.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.BranchOfficesCommonMethods;
import com.landero.banking.simba.activity.fragments.MenuFragment;
import com.landero.banking.simba.utils.DrawableUtils;

import java.util.ArrayList;

/**
 * This is a helper class that implements the management of tabs and all
 * details of connecting a ViewPager with associated TabHost. Each tab gets
 * a dummy view as its content, while the pages are shown in the ViewPager.
 * It listens to changes in tabs, and takes care of switching to the correct
 * page in the ViewPager whenever the selected tab changes.
 */
public class TabsFragmentPagerAdapter extends FragmentPagerAdapter
		implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	private final Context mContext;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<>();

	/**
	 * Holds the fragment class and arguments for the page at the same index as its tab.
	 */
	static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			clss = _class;
			args = _args;
		}
	}

	/**
	 * TabHost needs content for each tab. This gives it an empty zero-size view, while the pages
	 * themselves are shown in the ViewPager.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * The adapter registers itself with both views on construction. The activity must also be a
	 * MenuFragment, because page selection casts mContext to it.
	 */
	public TabsFragmentPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mTabHost = tabHost;
		mViewPager = pager;
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		mViewPager.addOnPageChangeListener(this);
	}

	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		// This replaces any content already set on the spec. The Intent set by the addTab
		// overloads is therefore never used as tab content.
		tabSpec.setContent(new DummyTabFactory(mContext));
		String tag = tabSpec.getTag();

		TabInfo info = new TabInfo(tag, clss, args);
		// mTabs and the TabHost must stay in the same order, because tab index and page position
		// are treated as the same number.
		mTabs.add(info);
		mTabHost.addTab(tabSpec);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// A new instance is created on each call. FragmentPagerAdapter calls this only when it has
		// no fragment for that position.
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public void onTabChanged(String tabId) {
		// The position comes from the TabHost's current index, not from tabId.
		int position = mTabHost.getCurrentTab();
		mViewPager.setCurrentItem(position);

		changeTabColors();
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Unfortunately when TabHost changes the current tab, it kindly
		// also takes care of putting focus on it when not in touch mode.
		// This hack tries to prevent this from pulling focus out of our
		// ViewPager.
		TabWidget widget = mTabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// Focus is blocked only while switching tabs. onTabChanged and onPageSelected call each
		// other, and the loop ends because neither setter acts when the index is already current.
		mTabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);

		// Start or stop GPS for the branch offices page
		checkForBranchOffices(position);
	}

	/**
	 * Starts GPS when the branch offices page is selected and stops it
	 * otherwise
	 * @param position
	 */
	private void checkForBranchOffices(int position) {
		MenuFragment mainMenu = (MenuFragment) mContext;
		// Page 2 is the branch offices page. Selecting any other page stops GPS and clears
		// PARENT_ACTIVITY.
		if(position == 2)
		{
			// Branch Offices
			mainMenu.getBranchOfficesCommonMethods().startGPS();
		}
		else
		{
			mainMenu.getBranchOfficesCommonMethods().stopGPS();
			BranchOfficesCommonMethods.PARENT_ACTIVITY = null;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Creates icon tab with icon and text
	 * @param context
	 * @param text
	 * @param icon
	 * @return icon tab
	 */
	private static View createIconTabView(Context context, String text, Drawable icon) {
		View tabIndicator = LayoutInflater.from(context).inflate(R.layout.icon_tab, null);

		ImageView im = (ImageView)tabIndicator.findViewById(R.id.iconTab_icon);
		// A layout without the icon view still works; only the icon is skipped.
		if(im != null)
		{
			DrawableUtils.setImageViewProperties(im, icon, null);
		}

		TextView tv = (TextView)tabIndicator.findViewById(R.id.iconTab_text);
		tv.setTextColor(ContextCompat.getColor(context, R.color.new_tab_text));

		if(tv != null)
		{
			tv.setText(text);
		}

		return tabIndicator;
	}

	/**
	 * Method adds tab with icons on it
	 * @param tabClass
	 * @param labelId
	 * @param resId
	 */
	public void addTab(final Class<?> tabClass, final int labelId,
					   final int resId) {
		Intent intent = new Intent().setClass(mContext, tabClass);
		// The label text doubles as the tab tag, so two tabs with the same label get the same tag.
		TabSpec tabSpec = mTabHost
				.newTabSpec(mContext.getString(labelId))
				.setIndicator(
						createIconTabView(mContext, mContext.getString(labelId),
								ContextCompat.getDrawable(mContext, resId))).setContent(intent);
		addTab(tabSpec, tabClass, null);
	}

	/**
	 * Adds tab with text
	 * @param tabClass
	 * @param labelId
	 * @return
	 */
	public TabSpec addTab(final Class<?> tabClass, final int labelId) {
		Intent intent = new Intent().setClass(mContext, tabClass);
		TabSpec tabSpec = mTabHost
				.newTabSpec(mContext.getString(labelId))
				.setIndicator(
						createTabView(mContext, mContext.getString(labelId))).setContent(intent);
		addTab(tabSpec, tabClass, null);
		return tabSpec;
	}

	/**
	 * createTabView
	 * @param context
	 * @param text
	 * @return
	 */
	private static View createTabView(Context context, String text) {
		View tabIndicator = LayoutInflater.from(context).inflate(R.layout.simple_tab, null);
		TextView tv = (TextView) tabIndicator.findViewById(R.id.simpleTab_text);
		tv.setText(text);

		return tabIndicator;
	}

	/**
	 * This method changes/sets the colors for the tabs
	 */
	public void changeTabColors() {
		//Check if there are tabs
		if(mTabHost.getTabWidget().getChildCount() > 0)
		{
			// This runs after every tab change and resets each tab to the same background.
			for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
				mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_item);
			}
		}
	}
}
