/*
 * Shows one forum user's profile as a single card of label/value rows, or an empty view when there
 * is nothing to show. The fragment reads the module id and an optional user name or id from its
 * arguments, then starts LoadProfileTask. The task signs in first if it needs to, fetches the
 * profile off the main thread, and turns the result into ProfileItem rows. ProfileInfoCard renders
 * those rows and builds its header from the fragment's shared userProfile field, so that field
 * must be set before the card is initialised. The refresh menu item, a returned activity result
 * and the search box are the other ways in.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.account.R;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.BaseFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.DateFormatter;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.ProfileItem;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumUserProfile;
import com.wellaren.service.forum.ServiceResult;
import com.wellaren.util.BackgroundTask;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public final class ForumProfileFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	private ForumUserProfile userProfile;
	private String userName;
	private String userId;
	protected ApplicationContext appContext;
	protected long moduleId;
	private ForumAccount moduleInfo;
	private LoadProfileTask loadTask;

	private CardViewNative statsCard;
	private TextView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Theme choice is a plain string comparison, so any PrimaryBgColor other than exactly
		// "DARK" gets the light layout.
		if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_profile_dark, null);
	    }
		else
		{
			return inflater.inflate(R.layout.forum_profile_light, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only ARG_MODULE_ID is required. When neither a user name nor a user id is given, both
		// stay null and the task loads the signed-in account's own profile.
		Bundle bundle = this.getArguments();
		moduleId = bundle.getLong("ARG_MODULE_ID");
		if (bundle.containsKey("ARG_USER_NAME"))
		{
			userName = bundle.getString("ARG_USER_NAME");
		}
		if (bundle.containsKey("ARG_USER_ID"))
		{
			userId = bundle.getString("ARG_USER_ID");
		}

		// This account object is read once here and reused by every later load, including the
		// sign-in checks in loadProfileData.
		moduleInfo = appContext.forumStorage.getAccount(moduleId);

		statsCard = (CardViewNative)getActivity().findViewById(R.id.card_profile_stats);
		// Both the card and the empty view stay hidden until the first load result decides which
		// of them to show.
		statsCard.setVisibility(View.GONE);
		emptyView = (TextView)getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		loadTask = new LoadProfileTask();
		loadTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_profile_option_menu, menu);

		try
		{
			MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
			// The refresh icon is picked to contrast with the action bar, for example white on a
			// dark bar. If the colour string is invalid, parseColor throws, the error is logged,
			// and the menu keeps its default icon.
			int titleColor = ColorUtils.getContrastColor(Color.parseColor(appContext.appConfig.theme.ActionBarBgColor));
	        if (titleColor == Color.WHITE) {
	        	menuRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
	        }
	        else
	        {
	        	menuRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
	        }
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Starts a new load only when none exists or the previous one has finished, so
			// repeated taps never run two loads at once.
			if (loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED)
			{
				loadTask = new LoadProfileTask();
				loadTask.execute();
			}
			break;
		default:
			// Do nothing
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result for request 111 always reloads the profile, whatever its result code, and even
		// while an earlier load may still be running.
		if (requestCode == 111)
		{
			loadTask = new LoadProfileTask();
			loadTask.execute();
		}
	}
	
	@Override
	public boolean onClose() {
		// Returning false leaves closing the search view to its default handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		return true;
	}

	/**
	 * Card whose rows come from profileItems. That field must be assigned before init(), because
	 * initChildren iterates it directly.
	 */
	public class ProfileInfoCard extends CardWithList
	{

		List<ProfileItem> profileItems;

		public ProfileInfoCard(Context context) {
			super(context);
		}

		private List<ListObject> cardRows;

		@Override
		protected CardHeader initCardHeader() {
			ProfileHeaderCard header = new ProfileHeaderCard(getContext());
			if (userProfile != null && !TextUtils.isEmpty(userProfile.userName))
			{
				header.setTitle(userProfile.userName);
			}
			else
			{
				header.setTitle(getString(R.string.info));
			}
			if (userProfile != null && !TextUtils.isEmpty(userProfile.avatarUrl))
			{
				header.headerImageUrl = userProfile.avatarUrl;
			}
			else
			{
				header.headerImageUrl = null;
			}
			return header;
		}

		@Override
		protected void initCard() {
			 // The card is only built when at least one item exists, so its own empty view is
			 // switched off.
			 setUseEmptyView(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			cardRows = new ArrayList<ListObject>();
			for (ProfileItem item : profileItems)
			{
				ProfileInfoRow row = new ProfileInfoRow(this);
				row.label = item.label;
				row.value = item.value;
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;

				cardRows.add(row);
			}
			return cardRows;
		}

		@Override
		public View setupChildView(ListObject cardRow, View view)
		{
			TextView rowLabel = (TextView) view.findViewById(R.id.row_label);
			TextView rowValue = (TextView) view.findViewById(R.id.row_value);
			ImageView rowIcon = (ImageView) view.findViewById(R.id.icon);
			ProfileInfoRow row = (ProfileInfoRow)cardRow;
			rowLabel.setText(row.label);

			// Long values are shortened for the row. A 25-character value shows its first 19
			// characters plus "...", and a value of exactly 20 characters is shown whole. Tapping
			// the row shows the full text.
			if (row.value.length() > 20)
			{
				rowValue.setText(row.value.substring(0,19) + "...");
			}
			else
			{
				rowValue.setText(row.value);
			}

			rowIcon.setImageResource(row.iconRes);
			// Every row icon gets the same fixed, partly transparent tint, whatever the theme.
			rowIcon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		/**
		 * The row layout follows the same "DARK" check as the fragment's own layout, so rows match
		 * the surrounding theme.
		 */
		@Override
		public int getChildLayoutId() {
			if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_profile_cardwithlist_item_dark;
	        }
			else
			{
				return R.layout.forum_profile_cardwithlist_item_light;
			}
		}

		public class ProfileInfoRow extends DefaultListObject
		{
			public String label;
			public String value;
			public int iconRes;

			public ProfileInfoRow(Card parent) {
				super(parent);

				// Because the list may truncate a value, a tap shows the row's complete value in a
				// long toast.
				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(final ListObject cardRow) {
						ProfileInfoRow row = (ProfileInfoRow) cardRow;
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		public class ProfileHeaderCard extends CardHeader 
		{

			public ProfileHeaderCard(Context context) {
				super(context, R.layout.forum_profile_cardwithlist_header_info);
			}

			/**
			 * A null or empty URL selects the bundled default avatar for the current theme.
			 */
			public String headerImageUrl;

			@Override
			public void setupInnerViewElements(View view) {
				if (view != null) {
					// Set avatar, falling back to the theme's default avatar
					SimpleDraweeView ivHeader = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (ivHeader != null)
					{
						try
						{
							AbstractDraweeControllerBuilder builder;
							if (TextUtils.isEmpty(this.headerImageUrl))
							{
								if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
									builder = Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark))
													.build());
								}
								else
								{
									builder = Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light))
													.build());
								}
							}
							else
							{
								builder = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(this.headerImageUrl));
							}
							// Passing the old controller lets the image view reuse it when the
							// header is bound again.
							ivHeader.setController(builder.setOldController(ivHeader.getController()).build());
						}
						catch (Exception ex)
						{
							ErrorLogger.log(ex);
						}
					}

					TextView tvTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (tvTitle != null)
					{
						// mTitle is the title set through setTitle in initCardHeader.
						tvTitle.setText(mTitle);
						if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
							tvTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
				        }
						else
						{
							tvTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}
	}


	private class LoadProfileTask extends BackgroundTask {

		@Override
		protected void onPostExecute(Object result) {
			ServiceResult<ForumUserProfile> serviceResult = (ServiceResult) result;
			// When the fragment is no longer attached, the result is dropped, because getString
			// and the views it would touch need an attached fragment.
			if (isAdded())
			{
				// A null result, which comes from a failed or skipped sign-in or from an
				// exception, lands in the else branch. That branch shows the empty view without a
				// toast.
				if (serviceResult != null && serviceResult.success && serviceResult.data != null)
				{
					userProfile = serviceResult.data;

					// Rows appear in a fixed order: online, last activity, registration date, post
					// count, following, followers, then custom fields. Null statistics are
					// skipped. For example, a profile with only postCount 12 yields a single row
					// with the value "12".
					List<ProfileItem> profileItems = new ArrayList<ProfileItem>();
					if (userProfile.online != null)
					{
						ProfileItem profileItem = new ProfileItem();
						profileItem.label = getString(R.string.online);
						profileItem.value = userProfile.online ? getString(R.string.yes) : getString(R.string.no);
						profileItems.add(profileItem);
					}
					if (userProfile.lastActivity != null)
					{
						ProfileItem profileItem = new ProfileItem();
						profileItem.label = getString(R.string.last_activity);
						// Dates are formatted in the device's default time zone.
						profileItem.value = DateFormatter.format(appContext, userProfile.lastActivity, TimeZone.getDefault());
						profileItems.add(profileItem);
					}
					if (userProfile.registerDate != null)
					{
						ProfileItem profileItem = new ProfileItem();
						profileItem.label = getString(R.string.register_on);
						profileItem.value = DateFormatter.format(appContext, userProfile.registerDate, TimeZone.getDefault());
						profileItems.add(profileItem);
					}
					if (userProfile.postCount != null)
					{
						ProfileItem profileItem = new ProfileItem();
						profileItem.label = getString(R.string.post_count);
						profileItem.value = userProfile.postCount.toString();
						profileItems.add(profileItem);
					}
					if (userProfile.followingCount != null)
					{
						ProfileItem profileItem = new ProfileItem();
						profileItem.label = getString(R.string.following_count);
						profileItem.value = userProfile.followingCount.toString();
						profileItems.add(profileItem);
					}
					if (userProfile.followerCount != null)
					{
						ProfileItem profileItem = new ProfileItem();
						profileItem.label = getString(R.string.follower_count);
						profileItem.value = userProfile.followerCount.toString();
						profileItems.add(profileItem);
					}					
					if (userProfile.customFields != null)
					{
						for (ProfileItem item : userProfile.customFields)
						{
							// Custom fields with an empty label or an empty value are left out, so
							// a profile with only such fields ends up on the empty view.
							if (TextUtils.isEmpty(item.label) || TextUtils.isEmpty(item.value))	continue;
							ProfileItem profileItem = new ProfileItem();
							profileItem.label = item.label;
							profileItem.value = item.value;
							profileItems.add(profileItem);
						}
					}

					if (profileItems.size() > 0)
					{
						ProfileInfoCard card = new ProfileInfoCard(appContext);
						card.profileItems = profileItems;

						card.init();
						// The first successful load sets the card. Later loads from refresh or an
						// activity result replace it.
						if(statsCard.getCard()==null) {
							statsCard.setCard(card);
						} else {
							statsCard.replaceCard(card);
						}
						statsCard.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					else
					{
						statsCard.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					statsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);

					// Show error message
					if (serviceResult != null && serviceResult.message != null
							&& serviceResult.message.length() > 0) {
						Toast.makeText(getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
					}
				}

				try
				{
					if (getView() != null)
					{
						ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
						// A view animation does not change visibility by itself.
						// HideProgressListener sets the bar to GONE when the fade ends, so it does
						// not reappear at full opacity.
						Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
						fadeOutAnimation.setAnimationListener(new HideProgressListener(pb));
						pb.startAnimation(fadeOutAnimation);
					}
				}
				catch (Exception ex)
				{
					ErrorLogger.log(ex);
				}
			}
		}

		@Override
		protected Object doInBackground() {
			return loadProfileData();
		}

		/**
		 * Signs in when needed and returns the requested profile. An explicit user name or id is
		 * used when given; otherwise the signed-in account's own user is used. It returns null
		 * when sign-in does not succeed, and it logs any exception and returns null.
		 */
		private ServiceResult<ForumUserProfile> loadProfileData() {
			try {

				// A missing session causes the account to be refreshed before anything else is
				// tried.
				if (moduleInfo.session == null)
				{
					appContext.forumStorage.refreshAccount(moduleId);
				}
				if (userName != null || userId != null)
				{
					return appContext.forumStorage.fetchUserProfile(moduleId, userName, userId);
				}
				else if (moduleInfo.user != null)
				{
					// When a user is already known but isSignedIn is false, nothing is fetched and
					// the load counts as failed.
					if (moduleInfo.isSignedIn())
					{
						return appContext.forumStorage.fetchUserProfile(moduleId, moduleInfo.user.userName, moduleInfo.user.userId);
					}
					else
					{
						return null;
					}
				}
				else if (appContext.forumStorage.hasCredentials())
				{
					// Stored credentials are used first. The sign-in state is then read back from
					// the same account object read in onActivityCreated.
					appContext.forumStorage.login(moduleId);

					if (moduleInfo.isSignedIn())
					{
						return appContext.forumStorage.fetchUserProfile(moduleId, moduleInfo.user.userName, moduleInfo.user.userId);
					}
					else
					{
						return null;
					}
				}
				else
				{
					// With no stored credentials, the user name and password for this account are
					// taken from the credential store and saved before logging in.
					String userName = appContext.credentialStore.getUserName(moduleInfo);
					String password = appContext.credentialStore.getPassword(moduleInfo);
					appContext.forumStorage.saveCredentials(userName, password);

					appContext.forumStorage.login(moduleId);

					if (moduleInfo.isSignedIn())
					{
						return appContext.forumStorage.fetchUserProfile(moduleId, moduleInfo.user.userName, moduleInfo.user.userId);
					}
					else
					{
						return null;
					}
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				// Runs before the view may exist. A null getView throws, the error is logged, and
				// the load continues without a visible progress bar.
				ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
				pb.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Holds the progress bar whose fade-out it is listening to, and hides it once that animation
	 * ends.
	 */
	final class HideProgressListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			this.progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
