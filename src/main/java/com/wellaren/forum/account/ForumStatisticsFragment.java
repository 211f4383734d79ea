/*
 * Loads and shows one forum account's statistics as a single list card, or an empty-state text
 * when nothing can be shown. onActivityCreated reads the module id argument, looks up the account,
 * hides both views and starts a StatisticsLoadTask. The refresh menu item and an activity result
 * with request code 111 start the task again. The task gets statistics from forumStorage, turns
 * each non-null count into a ProfileItem, and wraps them in a StatisticsListCard whose rows are
 * StatisticsRow objects. A "DARK" theme setting selects the dark layouts, colours and header title
 * colour throughout.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.ProfileItem;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.service.forum.ServiceResult;
import com.wellaren.util.BackgroundTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	/**
	 * Set in onCreate from the activity's application context; the theme config and forumStorage
	 * used by every later step come from it.
	 */
	protected ApplicationContext appContext;
	/**
	 * Read from the ARG_MODULE_ID argument; Bundle.getLong returns 0 when that key is absent.
	 */
	protected long moduleId;

	// Tasks
	private StatisticsLoadTask statisticsTask;

	/**
	 * Looked up once in onActivityCreated; loadStatistics checks its statisticsCache on every run.
	 */
	private ForumAccount moduleData;

	// Views
	private CardViewNative statisticsCard;
	/**
	 * Shown instead of the card when loading fails or yields no rows.
	 */
	private TextView emptyView;

	/* ------------ Events Begin ----------------- */

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu is never called, so the refresh item would not
		// appear.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the exact string "DARK" selects the dark layout; any other value, including a
		// different case, gets the light one.
		if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK"))
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		else
			return inflater.inflate(R.layout.forum_statistics_light, null);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");

		this.moduleData = appContext.forumStorage.getAccount(moduleId);

		// Views are found through the activity, and both stay hidden until the first load
		// finishes.
		statisticsCard = (CardViewNative) this.getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);

		// Empty View
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// Launch Load Task
		this.statisticsTask = new StatisticsLoadTask();
		statisticsTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		try {
			MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
			// A white contrast colour means the action bar is dark, so the white icon is used. If
			// parseColor rejects the configured string, the exception is logged and the icon stays
			// as inflated.
			int color = ColorUtils.getContrastColor(Color.parseColor(appContext.appConfig.theme.ActionBarBgColor));
			if (color == Color.WHITE) {
				refreshMenu.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				refreshMenu.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// A new load starts only when no task exists or the last one has finished, so taps
			// while loading are ignored.
			if (this.statisticsTask == null || this.statisticsTask.status == BackgroundTask.TaskStatus.FINISHED) {
				this.statisticsTask = new StatisticsLoadTask();
				statisticsTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handle Activity Result
		if (requestCode == 111) {
			// Reloads for request code 111 whatever the resultCode, and without the running-task
			// check that refresh uses.
			this.statisticsTask = new StatisticsLoadTask();
			statisticsTask.execute();
		}
	}

	/* ------------ Events End ----------------- */

	private final class StatisticsLoadTask extends BackgroundTask {

		@Override
		protected final Object doInBackground() {
			return loadStatistics();
		}

		@Override
		protected final void onPreExecute() {
			try {
				// Before the view exists getView returns null; the resulting exception is logged
				// and loading still goes ahead.
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Null when loadStatistics caught an exception, which the else branch below treats as
			// a failure.
			ServiceResult<ForumStatistics> serviceResult = (ServiceResult<ForumStatistics>) result;

			// If the fragment is no longer attached, the result is dropped, and the views,
			// including the progress bar, are left unchanged.
			if (!isAdded()) {
				return;
			}

			if (serviceResult != null && serviceResult.success && serviceResult.data != null) {
				// The default pattern groups digits for the current locale, e.g. 12345 becomes
				// "12,345" in an English locale.
				DecimalFormat df = new DecimalFormat();

				List<ProfileItem> profileItems = new ArrayList<ProfileItem>();

				// Each of the six counts becomes a row only when it is non-null, in this fixed
				// order, which is also the order of the rows on the card.
				if (serviceResult.data.totalThreads != null) {
					ProfileItem profileItem = new ProfileItem();
					profileItem.label = getString(R.string.total_threads);
					profileItem.value = df.format(serviceResult.data.totalThreads);
					profileItems.add(profileItem);
				}

				if (serviceResult.data.totalPosts != null) {
					ProfileItem profileItem = new ProfileItem();
					profileItem.label = getString(R.string.total_posts);
					profileItem.value = df.format(serviceResult.data.totalPosts);
					profileItems.add(profileItem);
				}

				if (serviceResult.data.totalMembers != null) {
					ProfileItem profileItem = new ProfileItem();
					profileItem.label = getString(R.string.total_members);
					profileItem.value = df.format(serviceResult.data.totalMembers);
					profileItems.add(profileItem);
				}

				if (serviceResult.data.activeMembers != null) {
					ProfileItem profileItem = new ProfileItem();
					profileItem.label = getString(R.string.active_members);
					profileItem.value = df.format(serviceResult.data.activeMembers);
					profileItems.add(profileItem);
				}

				if (serviceResult.data.totalOnline != null) {
					ProfileItem profileItem = new ProfileItem();
					profileItem.label = getString(R.string.total_online);
					profileItem.value = df.format(serviceResult.data.totalOnline);
					profileItems.add(profileItem);
				}

				if (serviceResult.data.guestOnline != null) {
					ProfileItem profileItem = new ProfileItem();
					profileItem.label = getString(R.string.guest_online);
					profileItem.value = df.format(serviceResult.data.guestOnline);
					profileItems.add(profileItem);
				}

				// A successful result whose counts are all null still counts as empty.
				if (profileItems.size() > 0) {

					StatisticsListCard statisticsListCard = new StatisticsListCard(appContext);
					statisticsListCard.items = profileItems;

					statisticsListCard.init();

					// The first load attaches the card; later refreshes swap it, so the view keeps
					// a single card.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(statisticsListCard);
					} else {
						statisticsCard.replaceCard(statisticsListCard);
					}

					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

			} else {
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// The server message is toasted only when it is present and non-empty; otherwise
				// the failure shows only the empty view.
				if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
					Toast.makeText(getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
				}
			}

			try {
				if (getView() != null) {
					ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);

					Animation fadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					// A fade animation does not change visibility, so the listener hides the bar
					// once the fade ends.
					fadeout.setAnimationListener(new HideOnAnimationEndListener(progressBar));
					progressBar.startAnimation(fadeout);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final void onCancelled() {
		}

		private ServiceResult<ForumStatistics> loadStatistics() {
			try {
				// Refresh Statistics Cache if needed
				if (moduleData.statisticsCache == null) {
					// With no cached statistics the account is refreshed first, so getStatistics
					// has data to return.
					appContext.forumStorage.refreshAccount(moduleId);
				}

				// load statistics
				return appContext.forumStorage.getStatistics(moduleId);

			} catch (Exception ex) {
				// Any failure is logged and turned into a null result.
				ErrorLogger.log(ex);
			}
			return null;
		}

	}

	public final class StatisticsListCard extends CardWithList {

		/**
		 * Must be assigned before init(), because initChildren iterates over it.
		 */
		List<ProfileItem> items;

		private List<ListObject> cardItems;

		public StatisticsListCard(Context context) {
			super(context);
		}

		@Override
		protected final CardHeader initCardHeader() {

			StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
			header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
			return header;
		}

		@Override
		protected final void initCard() {
			// Shows no empty placeholder inside the card; the fragment handles the empty case by
			// hiding the card.
			setUseEmptyView(false);
		}

		@Override
		protected final List<ListObject> initChildren() {
			cardItems = new ArrayList<ListObject>();
			for (final ProfileItem item : items) {

				// Rows copy label and value from each ProfileItem and all share the same list
				// icon.
				StatisticsRow profileRow = new StatisticsRow(this);
				profileRow.label = item.label;
				profileRow.value = item.value;
				profileRow.iconResId = R.drawable.ic_view_list_grey600_18dp;

				cardItems.add(profileRow);
			}
			return cardItems;
		}

		public final class StatisticsRow extends DefaultListObject {

			public String label;
			public String value;
			public int iconResId;

			public StatisticsRow(Card card) {
				super(card);
				// Show the full value when a row is tapped
				this.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public final void onItemClick(ListObject cardItem) {
						StatisticsRow row = (StatisticsRow) cardItem;
						// Shows the whole value, which setupChildView may have cut short.
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		@Override
		public final View setupChildView(ListObject cardItem, View view) {

			TextView row_label = (TextView) view.findViewById(R.id.row_label);
			TextView row_value = (TextView) view.findViewById(R.id.row_value);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);

			StatisticsRow row = (StatisticsRow) cardItem;
			row_label.setText(row.label);

			// Values longer than 20 characters are cut to their first 19 plus "...", so a
			// 25-character value displays as 22 characters; a value of exactly 20 is shown whole.
			if (row.value.length() > 20) {
				row_value.setText(row.value.substring(0, 19) + "...");
			} else {
				row_value.setText(row.value);
			}

			icon.setImageResource(row.iconResId);
			// Fixed tint with alpha 200, applied to every row icon whatever the theme.
			icon.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public final int getChildLayoutId() {
			// Uses the same "DARK" check as onCreateView, so rows match the fragment's layout.
			if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK"))
				return R.layout.forum_statistics_cardwithlist_item_dark;
			else
				return R.layout.forum_statistics_cardwithlist_item_light;
		}

		public final class StatisticsHeaderCard extends CardHeader {

			/**
			 * When null or empty, setupInnerViewElements hides the header icon.
			 */
			public String imageUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void setupInnerViewElements(View view) {

				if (view != null) {

					SimpleDraweeView ivHeaderIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					// Each lookup is null-checked, so a header layout without the icon or title
					// view is skipped without an error.
					if (ivHeaderIcon != null) {
						// Image url
						if (TextUtils.isEmpty(imageUrl)) {
							ivHeaderIcon.setVisibility(View.GONE);
						} else {
							try {
								// Set Drawee Controller
								PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
								// Passing the old controller lets Fresco reuse it instead of
								// starting from scratch. Any failure is logged and leaves the icon
								// as it was.
								ivHeaderIcon.setController(controllerBuilder.setOldController(ivHeaderIcon.getController()).build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					// Title
					TextView mTitleView = (TextView) view.findViewById(R.id.card_header_title);
					if (mTitleView != null) {
						// mTitle is the value given to setTitle in initCardHeader.
						mTitleView.setText(mTitle);
						// Title colour follows the same theme string, using the application's
						// resources.
						if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
							mTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							mTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the bar passed in by onPostExecute and hides it when the fade-out ends; the start and
	 * repeat callbacks do nothing.
	 */
	final class HideOnAnimationEndListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public HideOnAnimationEndListener(ProgressBar bar) {
			progressBar = bar;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			progressBar.setVisibility(View.GONE);

		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
	}
}
