/*
 * Hosts a user's profile as three swipeable tabs: profile details, threads the user started, and
 * threads the user replied to. The module id, user name and user id are read from the arguments in
 * onViewCreated and copied into each child fragment's arguments when the adapter creates it. The
 * tab strip is styled from the theme's action bar colour and bound to the ViewPager after the
 * adapter is set.
 */
package com.wellaren.forum.account;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.admob.account.R;
import com.astuetz.PagerSlidingTabStrip;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumDisplayModes;
import com.wellaren.forum.BaseFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.forum.ForumAccount;

public final class ForumProfileTabFragment extends BaseFragment {
	protected ApplicationContext appContext;
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private ProfilePagerAdapter pagerAdapter;

	private long moduleId;
	private ForumAccount moduleInfo;
	private String userName;
	private String userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.forum_profile_tab, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			// If reading the arguments fails, the error is logged and the fields keep their
			// defaults (module id 0, null strings). Those defaults are still passed on to every
			// tab.
			Bundle bundle = this.getArguments();
			moduleId = bundle.getLong("ARG_MODULE_ID");
			// getString returns null for absent keys. The null is still put into each child's
			// bundle, so the key is present there, and ForumProfileFragment then treats a null
			// name and id as "load the signed-in account's profile".
			userName = bundle.getString("ARG_USER_NAME");
			userId = bundle.getString("ARG_USER_ID");
			moduleInfo = appContext.forumStorage.getAccount(moduleId);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		// Style the tabs, then bind them to the ViewPager
		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		// The tab background is a shade of the action bar colour adjusted by 0.1, and the text
		// uses that colour's contrast colour. An invalid colour string makes parseColor throw
		// here, outside the try block.
		tabStrip.setBackgroundColor(ColorUtils.shade(Color.parseColor(appContext.appConfig.theme.ActionBarBgColor), 0.1));
		tabStrip.setIndicatorColor(0xff96aa39);
		tabStrip.setIndicatorHeight(8);
		tabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(appContext.appConfig.theme.ActionBarBgColor)));
		// Zero height and zero colour hide the underline and the dividers, so only the indicator
		// marks the selected tab.
		tabStrip.setUnderlineColor(0);
		tabStrip.setUnderlineHeight(0);
		tabStrip.setDividerColor(0);
		tabStrip.setDividerPadding(0);
		tabStrip.setAllCaps(true);

		viewPager = (ViewPager) view.findViewById(R.id.pager);
		viewPager.setOffscreenPageLimit(0);
		pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		// Converts 4 dp to pixels for the current screen, for example 8 px at a density of 2.0.
		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		// setViewPager is called after the adapter is set, because the strip builds its tabs from
		// the adapter's titles and count.
		tabStrip.setViewPager(viewPager);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public class ProfilePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Titles are resolved through the hosting fragment when the adapter is constructed, which
		 * happens in onViewCreated while the fragment is attached. Their order must match the
		 * positions used in getItem.
		 */
		private final String[] titles = new String[] {
				getString(R.string.profile),
				getString(R.string.started_by),
				getString(R.string.replies),
		};

		public ProfilePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			// The page count is tied to the titles array, which gives three tabs.
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 1 and 2 both show thread lists for the same user and differ only in
			// display mode. Every other position, which in practice is 0, gets the profile details
			// fragment.
			if (position == 1) {
				ForumThreadListFragment fragment = new ForumThreadListFragment();

				Bundle bundle = new Bundle();
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putString("ARG_USER_NAME", userName);
				bundle.putString("ARG_USER_ID", userId);
				bundle.putSerializable("ARG_DISPLAY_MODE", ForumDisplayModes.DisplayMode.StartedBy);
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);

				return fragment;
			} else if (position == 2) {
				ForumThreadListFragment fragment = new ForumThreadListFragment();

				Bundle bundle = new Bundle();
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putString("ARG_USER_NAME", userName);
				bundle.putString("ARG_USER_ID", userId);
				bundle.putSerializable("ARG_DISPLAY_MODE", ForumDisplayModes.DisplayMode.RepliedBy);
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);

				return fragment;
			} else {
				ForumProfileFragment fragment = new ForumProfileFragment();

				Bundle bundle = new Bundle();
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putString("ARG_USER_NAME", userName);
				bundle.putString("ARG_USER_ID", userId);
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);

				return fragment;
			}
		}
	}
}
