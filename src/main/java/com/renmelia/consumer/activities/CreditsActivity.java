/*
 * Lists the user's credits for the current city: active ones as pages in a header pager, and
 * expired or used ones in a sectioned list below. onCreate builds the views, registers two
 * broadcast receivers on per-screen action strings and starts a CreditsTask. That task's reply
 * reaches creditsReceiver, which refills both lists from the stored account details and calls
 * showCredits(true). Promo codes go through submitPromoCode, and its AddCreditTask reply reaches
 * addCreditReceiver, which on success starts another CreditsTask so the lists reload. Receivers
 * are registered before the first task starts so its reply is not missed, and they are
 * unregistered in onDestroy.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renmelia.animations.ZoomOutPageTransformer;
import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter;
import com.renmelia.consumer.adapters.holders.CreditHolder;
import com.renmelia.consumer.adapters.holders.DefaultHeaderHolder;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.dialogs.EnterPromoCodeDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Credits;
import com.renmelia.consumer.entities.responses.AddCreditResponse;
import com.renmelia.consumer.fragments.CreditDefaultFragment;
import com.renmelia.consumer.fragments.CreditDetailFragment;
import com.renmelia.consumer.services.requests.AddCreditTask;
import com.renmelia.consumer.services.requests.CreditsTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.ConfirmationLayout;
import com.renmelia.ui.PageIndicator;
import com.renmelia.utils.PreDrawRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for listing and adding credits.
 *
 */
public class CreditsActivity extends BaseActivity {

	/**
	 * Each screen gets its own action id, kept across recreation, so add-credit results from this
	 * screen's task reach only this screen's receiver.
	 */
	private String addCreditAction = UniqueIdGenerator.generateId();

	private ViewPager offersPager;
	private ListView creditsList;
	private PageIndicator pageIndicator;
	private View progressBar;
	private FloatingActionButton addCreditButton;
	private ConfirmationLayout confirmationLayout;

	/**
	 * Both lists are refilled in place, because the pager adapter and the list section hold these
	 * same list objects.
	 */
	private final List<Credits.Credit> activeCredits = new ArrayList<Credits.Credit>();
	private final List<Credits.Credit> pastCredits = new ArrayList<Credits.Credit>();
	/**
	 * There is a single section, the past-offers header over pastCredits. Active credits appear
	 * only in the pager.
	 */
	private final Pair<Integer, List<Credits.Credit>>[] sections = new Pair[1];
	private CreditListAdapter listAdapter;

	/**
	 * Fills the one section before onCreate, so listAdapter sees the past list under its header.
	 */
	public CreditsActivity() {
		sections[0] = Pair.create(R.string.past_offers, pastCredits);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits_layout);

		getSupportActionBar().setTitle(R.string.offers);

		progressBar = findView(R.id.progress_bar);
		creditsList = (ListView) findView(R.id.credits_list);
		addCreditButton = (FloatingActionButton) findView(R.id.fab_add_credit);
		addCreditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.showDialog(CreditsActivity.this,
						EnterPromoCodeDialogFragment.create(new EnterPromoCodeDialogFragment.PromoCodeListener() {
							@Override
							public void onPromoCodeEntered(final String promoCode) {
								// Surrounding whitespace is dropped, and a blank entry sends no
								// request.
								final String trimmedPromoCode = promoCode.trim();
								if (!TextUtils.isEmpty(trimmedPromoCode)) {
									submitPromoCode(trimmedPromoCode);
								}
							}
						}));
			}
		});

		// The confirmation bar holds the last submitted code as its tag (set in submitPromoCode),
		// so its action button resubmits that same code.
		confirmationLayout = (ConfirmationLayout) findView(R.id.confirmation_layout);
		confirmationLayout.setDependantView(addCreditButton);
		confirmationLayout.setActionButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPromoCode((String) confirmationLayout.getTag());
			}
		});

		// The pager and indicator live in a list header added as non-selectable, so taps on it are
		// not list item clicks.
		final View headerView = LayoutInflater.from(this).inflate(R.layout.header_credits, creditsList, false);
		offersPager = (ViewPager) ViewUtils.findViewIn(headerView, R.id.viewpager);
		offersPager.setPageTransformer(true, new ZoomOutPageTransformer());

		pageIndicator = (PageIndicator) ViewUtils.findViewIn(headerView, R.id.page_indicator);

		creditsList.addHeaderView(headerView, null, false);
		listAdapter = new CreditListAdapter(this, sections);
		creditsList.setAdapter(listAdapter);
		// Starts in the loading state, with the list hidden and the progress bar shown, until
		// creditsReceiver calls showCredits(true).
		showCredits(false);

		// The saved action is restored before its receiver is registered, so a reply to a request
		// sent before recreation still reaches this screen.
		if (savedInstanceState != null) {
			addCreditAction = savedInstanceState.getString("save_key_add_credit_action", addCreditAction);
		}
		broadcastManager.registerReceiver(creditsReceiver, new IntentFilter(loadCreditsAction));
		broadcastManager.registerReceiver(addCreditReceiver, new IntentFilter(addCreditAction));

		MixpanelTracker.track(application, "View Credits", null);

		new CreditsTask(application, loadCreditsAction, false).execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("save_key_add_credit_action", addCreditAction);
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(addCreditReceiver);
		broadcastManager.unregisterReceiver(creditsReceiver);
		super.onDestroy();
	}

	/**
	 * Refreshes the list and always sets a new pager adapter over activeCredits. With true it
	 * shows the list and hides the progress bar; with false it does the reverse. For example, with
	 * no active credits getPageType(0) is 23, so the indicator gets 0 pages and is hidden. With
	 * three credits it is shown with 3 pages.
	 */
	private void showCredits(boolean animateToCredits) {
		listAdapter.notifyDataSetChanged();

		final CreditPagerAdapter pager = new CreditPagerAdapter(getSupportFragmentManager(), activeCredits);
		offersPager.setAdapter(pager);

		if (animateToCredits) {
			if (pager.getPageType(0) == 23) {
				pageIndicator.setViewPager(offersPager, 0);
				pageIndicator.setVisibility(View.GONE);
			} else {
				pageIndicator.setVisibility(View.VISIBLE);
				pageIndicator.setViewPager(offersPager, pager.getCount());
			}
			// Asks the pager to lay out again through PreDrawRunner once its new adapter is set.
			PreDrawRunner.PreDrawBuilder
			.of(offersPager)
			.setAction(new Runnable() {
				@Override public void run() {
					offersPager.requestLayout();
				}
			})
			.enableWaitForDraw()
			.execute();

			ViewAnimations.fadeInFromStart(creditsList, 300, false, null);
			ViewAnimations.fadeOutFull(progressBar, 300, true, false, null);
		} else {
			pageIndicator.setViewPager(offersPager, 0);
			ViewAnimations.fadeOutFull(creditsList, 300, true, false, null);
			ViewAnimations.fadeInFromStart(progressBar, 300, false, null);
		}
	}

	/**
	 * Cancels any pending hide of the confirmation bar and stores the code for a retry. It then
	 * shows a progress dialog tagged dialog_working, which addCreditReceiver dismisses by that
	 * same tag.
	 */
	private void submitPromoCode(final String promoCode) {
		confirmationLayout.cancelHide();
		confirmationLayout.setTag(promoCode);

		DialogUtils.showDialog(this,
				ProgressDialogFragment.newInstance(
						getString(R.string.android_processing),
						true, false, null),
						"dialog_working");
		new AddCreditTask(application, addCreditAction, promoCode).execute();
	}

	/**
	 * Unlike addCreditAction, this id is generated afresh for each instance and is not saved
	 * across recreation.
	 */
	private final String loadCreditsAction = UniqueIdGenerator.generateId();
	private BroadcastReceiver creditsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies that arrive while the screen is finishing are dropped. A missing error extra
			// reads as -1, so it is handled like any other nonzero code.
			if (!isFinishing()) {
				final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
				if (errorCode != 0) {
					showErrorDialog(errorCode);
				} else {
					final AccountDetails accountDetails = preferences.getAccountDetails();
					activeCredits.clear();
					pastCredits.clear();
					// Both lists come from the stored account details, filtered by the current
					// city code and split into active and expired-or-used credits.
					activeCredits.addAll(accountDetails.getCreditsFor(new Credits.CityActiveCreditFilter(getCityConfig().getCityCode())));
					pastCredits.addAll(accountDetails.getCreditsFor(new Credits.CityExpiredOrUsedCreditFilter(getCityConfig().getCityCode())));
					showCredits(true);
				}
			}
		}
	};

	private BroadcastReceiver addCreditReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This receiver has no isFinishing check. A missing error extra again reads as -1 and
			// counts as a failure.
			final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
			final AddCreditResponse addCreditResponse = intent.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");

			DialogUtils.dismissDialog(CreditsActivity.this, "dialog_working");

			if (errorCode == 0) {
				preferences.clearPendingReferenceId();

				// The new credit lists arrive later through creditsReceiver on loadCreditsAction;
				// the notify below redraws the current data.
				new CreditsTask(application, loadCreditsAction, false).execute();

				confirmationLayout.setMessage(R.string.code_successful);
				confirmationLayout.showTemporarily(false);

				// A value of -1 is logged when the reply carries no response object.
				MixpanelTracker.track(application, "Credit Added",
						MixpanelTracker.buildCreditCodeProperties(addCreditResponse != null ? addCreditResponse.getCredit() : -1));

				listAdapter.notifyDataSetChanged();
			} else {
				// These three codes show the inline unsuccessful message on the confirmation bar,
				// whose action can resubmit the stored code. Any other code opens an error dialog,
				// and both paths log the failure code.
				switch (errorCode) {
					case 6002:
					case 6004:
					case 6008:
						confirmationLayout.setMessage(R.string.code_unsuccessful);
						confirmationLayout.showTemporarily(true);
						break;
					default:
						showErrorDialog(errorCode);
						break;
				}
				MixpanelTracker.track(application, "Add Credit Fail",
						MixpanelTracker.buildReasonProperties(errorCode));
			}
		}
	};

	/**
	 * Pages over the active credits. getCount is never below 1, so an empty list still gives one
	 * default page.
	 */
	private static class CreditPagerAdapter extends FragmentStatePagerAdapter {
		private final List<Credits.Credit> credits;

		public CreditPagerAdapter(final FragmentManager fm, final List<Credits.Credit> credits) {
			super(fm);
			this.credits = credits;
		}

		@Override
		public Fragment getItem(final int position) {
			Fragment fragment = null;

			final int pageType = getPageType(position);
			switch (pageType) {
			case 23:
				fragment = CreditDefaultFragment.newInstance();
				break;

			case 24:
				// For type 24 the position indexes the credits directly, so n credits give pages 0
				// to n-1.
				fragment = CreditDetailFragment.newInstance(credits.get(position));
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return Math.max(1, credits.size());
		}

		// 23 is the default page shown without credits, 24 a page showing an offer
		private int getPageType(final int page) {
			return credits.isEmpty() ? 23 : 24;
		}
	}

	/**
	 * Draws the single past-offers section, using DefaultHeaderHolder for headers and a
	 * CreditHolder for every row whatever its section or position.
	 */
	private static class CreditListAdapter extends SectionedPairAdapter<Integer, Credits.Credit> {

		private LayoutInflater inflater;

		public CreditListAdapter(Context context, Pair<Integer, List<Credits.Credit>>[] sections) {
			super(sections);

			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public SectionedPairAdapter.SectionViewHolder newItemView(int section, int position, ViewGroup parent) {
			return new CreditHolder(inflater, parent);
		}

		@Override
		public SectionedPairAdapter.SectionViewHolder newSectionHeaderView(int section, ViewGroup parent) {
			return new DefaultHeaderHolder(inflater, parent);
		}

	}
}
