package com.renmelia.consumer.activities;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.services.requests.DeleteCardTask;
import com.renmelia.consumer.services.requests.FetchAccountTask;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.wallet.CardEditState;
import com.renmelia.consumer.wallet.CardUpdateTask;
import com.renmelia.consumer.wallet.CostCentre;
import com.renmelia.consumer.wallet.Organization;

import java.util.Locale;

/**
 * Screen for editing one card taken from the stored account details. Edits are kept in a
 * CardEditState and sent only when the user leaves with back or home. Discard finishes without
 * sending them. Delete runs two tasks in turn, DeleteCardTask and then FetchAccountTask, and each
 * reports on its own broadcast action.
 */
public class CardSettingsActivity extends BaseActivity {

  /** Log tag */
  private static String TAG = CardSettingsActivity.class.getSimpleName();

  /** Unique action for deleting the card */
  private String deleteCardAction = UniqueIdGenerator.generateId();

  /** Unique action for card removal check */
  private String cardRemovedAction = UniqueIdGenerator.generateId();

  /** Unique action for updating the card */
  private String updateCardAction = UniqueIdGenerator.generateId();

  /** Extra key for the index of the card to manage */
  public static String EXTRA_CARD_INDEX_ID = "card_index_id";

  /** Card to manage */
  private Card card;

  /** Local representation of the user's account details */
  private AccountDetails accountDetails;

  /** Tracks pending changes to the card */
  private CardEditState cardEditor;

  /** The activity root view */
  private ViewGroup rootView;

  /** Reference to the spinner that displays the cost centres */
  private Spinner costCentreSpinner;

  /** Card type image */
  private ImageView typeImage;

  /** Card type */
  private TextView typeText;

  /** Last four digits */
  private TextView lastFourText;

  /** Default card */
  private TextView defaultText;

  /** Default button */
  private Button defaultButton;

  /** Personal radio button */
  private RadioButton personalRadio;

  /** Business radio button */
  private RadioButton businessRadio;

  /**
   * Builds the screen for the card matched by the extra. When no card matches, the activity
   * finishes and leaves the views, cardEditor and receivers unset.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.card_settings_layout);

    getSupportActionBar().setTitle(R.string.card_settings);

    accountDetails = preferences.getAccountDetails();

    // get the card to manage using the index passed in on creation
    card = CardUtils.findCard(getIntent().getStringExtra(EXTRA_CARD_INDEX_ID), accountDetails.getCards());

    if (card == null) {
      finish();
    } else {
      cardEditor = new CardEditState(card);
      boolean isPersonalCard = card.isBusinessCard();
      boolean isPayPal = card.isPaypal();

      rootView = (ViewGroup) findView(R.id.root);

      // set up a transition animation for the root layout
      LayoutTransition transitioner = rootView.getLayoutTransition();
      if (transitioner != null) {
        // Layout changes take 200 ms. The decelerate interpolator applies only to views
        // disappearing. getLayoutTransition returns null unless the layout enables layout
        // transitions, hence the check.
        transitioner.setDuration(200);
        transitioner.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, new DecelerateInterpolator());
      }

      // The three visibility lines below keep exactly one of the two card layouts on screen.
      boolean showOrgCard = isPersonalCard || isPayPal;
      findView(R.id.group_personal_business).setVisibility(isPersonalCard ? View.GONE : View.VISIBLE);
      findView(R.id.personal_business_card_layout).setVisibility(showOrgCard ? View.GONE : View.VISIBLE);
      findView(R.id.organization_card_layout).setVisibility(showOrgCard ? View.VISIBLE : View.GONE);

      ((TextView) findView(R.id.textview_name_company_account)).setText(isPayPal ? getString(R.string.card_paypal) : card.getOrganizationName());

      costCentreSpinner = ((Spinner) findView(R.id.cost_centre_spinner));
      // The organization picker wins when both branches could apply. Both setups fill
      // costCentreSpinner, so it must be assigned before either call.
      if (accountDetails.hasOrganizations() && card.isPersonalCard()) {
        setupOrganizations(card);
      } else if (isPersonalCard && !card.getOrganizationCostCentres().isEmpty()) {
        setupCostCentres(card);
      }

      typeImage = ((ImageView) findView(R.id.imageview_type));
      ImageView typeImageOrganization = ((ImageView) findView(R.id.imageview_type_organization));

      typeText = (TextView) findView(R.id.textview_type);
      lastFourText = (TextView) findView(R.id.textview_last_four);
      // Uses the default label inside whichever layout is visible, so refreshCardViews toggles the
      // one the user sees.
      defaultText = (TextView) (showOrgCard ? findView(R.id.textview_default_organization)
          : findView(R.id.textview_default));
      defaultButton = (Button) findView(R.id.button_default);
      defaultButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          setCardAsDefault();
        }
      });

      personalRadio = (RadioButton) findView(R.id.radio_personal);
      personalRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Unchecking the other radio also fires its listener. Only the newly checked one acts.
          if (isChecked) {
            selectPersonal();
          }
        }
      });
      businessRadio = (RadioButton) findView(R.id.radio_business);
      businessRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            selectBusiness();
          }
        }
      });

      // Needs accountDetails and card already set.
      setupDevolutionCheckBox();

      CardUtils.setCardImage(typeImage, card);
      // Lowercases with Locale.ENGLISH so the type lookup does not depend on the device locale.
      typeText
          .setText(card != null && card.getType() != null ? getString(CardUtils.getCardNameResId(card.getType()
              .toLowerCase(Locale.ENGLISH))) : "");
      if (isPayPal) {
        TextView companyNameText = (TextView) findView(R.id.textview_company_name);
        companyNameText.setVisibility(card.hasEmail() ? View.VISIBLE : View.GONE);
        companyNameText.setText(card.getEmail());
        typeImageOrganization.setImageResource(R.drawable.icon_card_paypal);
      }
      lastFourText.setVisibility(card.hasLastFour() ? View.VISIBLE : View.GONE);
      lastFourText.setText(getString(R.string.card_last_four, card.getLastFour()));

      // display the card management views accordingly
      refreshCardViews();

      if (savedInstanceState != null) {
        deleteCardAction = savedInstanceState.getString("save_key_delete_card_action", deleteCardAction);
        cardRemovedAction = savedInstanceState.getString("save_key_card_removed_action", cardRemovedAction);
        updateCardAction = savedInstanceState.getString("save_key_update_card_action", updateCardAction);
      }
      // register broadcast receiver
      broadcastManager.registerReceiver(cardRemovedReceiver, new IntentFilter(cardRemovedAction));
      broadcastManager.registerReceiver(deleteCardReceiver, new IntentFilter(deleteCardAction));
      broadcastManager.registerReceiver(updateCardReceiver, new IntentFilter(updateCardAction));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_card_detail, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem deleteCardMenuItem = menu.findItem(R.id.delete_card);
    // card is null when onCreate finished early.
    if (deleteCardMenuItem != null && card != null) {
      deleteCardMenuItem.setVisible(!card.isBusinessCard());
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case android.R.id.home:
        // Home and back both go through saveAndExit. discard_changes finishes without sending
        // edits or offering a tip.
        saveAndExit();
        return true;
      case R.id.discard_changes:
        finish();
        return true;
      case R.id.delete_card:
        DialogUtils.showDialog(this, GenericDialogFragment.newInstance(R.string.android_delete_card,
            R.string.android_delete_card_sure, R.string.android_delete_card, R.string.cancel,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // show dialog
                DialogUtils.showDialog(CardSettingsActivity.this,
                    ProgressDialogFragment.newInstance(getString(R.string.deleting_card), true, false, null),
                    "dialog_deleting_card");

                // send task
                new DeleteCardTask(application, deleteCardAction, card).execute(new Void[0]);
              }
            }, null, null));
        return true;
      default:
        return super.onOptionsItemSelected(menuItem);
    }
  }

  /**
   * Sets up the devolution check box, based on account details and the card.
   */
  private void setupDevolutionCheckBox() {
    // The listener is attached after setChecked, so the initial state is not recorded as an edit.
    CheckBox devoluivaCheckBox = (CheckBox) findView(R.id.checkbox_devoluiva);
    if (accountDetails.isShowDevoluiva() && card.isPersonalCard()) {
      devoluivaCheckBox.setVisibility(View.VISIBLE);
      devoluivaCheckBox.setChecked(card.isDevoluiva());
      devoluivaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          cardEditor.setDevolution(isChecked);
        }
      });
    } else {
      devoluivaCheckBox.setVisibility(View.GONE);
    }
  }

  /**
   * Sets up cost centres for a card, given the card.
   * 
   * @param card The card with cost centres.
   */
  private void setupCostCentres(final Card card) {
    findView(R.id.cost_centre_section).setVisibility(View.VISIBLE);
    ViewUtils.populateSpinner(costCentreSpinner, card.getOrganizationCostCentres(), card.getDefaultCostCentre(),
        new CostCentre(null, getString(R.string.dont_know)), false);
    costCentreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        CostCentre selectedCostCentre = (CostCentre) parent.getItemAtPosition(position);
        // A null id marks the placeholder. Choosing it keeps whatever cost centre cardEditor
        // already holds rather than clearing it.
        if (selectedCostCentre.getId() != null) {
          cardEditor.setCostCentre(selectedCostCentre);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
  }

  /**
   * Sets up organizations for a card, given the card.
   * 
   * @param card The card with organizations.
   */
  private void setupOrganizations(final Card card) {
    // Changing the organization resets the cost centre to that organization's default and refills
    // the cost-centre spinner. A Spinner normally reports its initial selection too, so opening
    // the screen also writes these into cardEditor.
    findView(R.id.associated_business_section).setVisibility(View.VISIBLE);
    findView(R.id.cost_centre_section).setVisibility(View.VISIBLE);

    Spinner organizationSpinner = (Spinner) findView(R.id.associated_business_spinner);
    ViewUtils.populateSpinner(organizationSpinner, accountDetails.getOrganizations(), card.toOrganization(),
        Organization.withName(getString(R.string.ios_not_set)), true);
    organizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Organization selectedOrganization = (Organization) parent.getItemAtPosition(position);
        cardEditor.setOrganization(selectedOrganization);
        // set cost centre to the default
        cardEditor.setCostCentre(selectedOrganization.getDefaultCostCentre());

        // update the cost centre spinner as we have changed the organization
        ViewUtils.populateSpinner(costCentreSpinner, selectedOrganization.getCostCentres(),
            selectedOrganization.getDefaultCostCentre(), new CostCentre(null, getString(R.string.ios_not_set)), false);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });

    costCentreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        CostCentre selectedCostCentre = (CostCentre) parent.getItemAtPosition(position);
        // Same placeholder rule as in setupCostCentres.
        if (selectedCostCentre.getId() != null) {
          cardEditor.setCostCentre(selectedCostCentre);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("save_key_delete_card_action", deleteCardAction);
    outState.putString("save_key_card_removed_action", cardRemovedAction);
    outState.putString("save_key_update_card_action", updateCardAction);
  }

  @Override
  protected void onDestroy() {
    // unregister broadcast receiver
    broadcastManager.unregisterReceiver(updateCardReceiver);
    broadcastManager.unregisterReceiver(deleteCardReceiver);
    broadcastManager.unregisterReceiver(cardRemovedReceiver);
    super.onDestroy();
  }

  private void refreshCardViews() {
    // a default card can't be made default again
    if (cardEditor.isDefault()) {
      // Only ever hidden here, never shown again, since nothing sets the default back to false.
      defaultButton.setVisibility(View.GONE);
    }

    // "business" is the only name that selects the business radio.
    if ("business".equals(cardEditor.getName())) {
      personalRadio.setChecked(false);
      businessRadio.setChecked(true);
    } else {
      personalRadio.setChecked(true);
      businessRadio.setChecked(false);
    }
    defaultText.setVisibility(cardEditor.isDefault() ? View.VISIBLE : View.GONE);
  }

  /**
   * Local 'select personal' action
   */
  private void selectPersonal() {
    cardEditor.setName("personal");
    refreshCardViews();
  }

  /**
   * Local 'select business' action
   */
  private void selectBusiness() {
    cardEditor.setName("business");
    refreshCardViews();
  }

  /**
   * Local 'set default' action
   */
  private void setCardAsDefault() {
    // One-way. No action in this screen clears the default.
    cardEditor.setDefault(true);
    refreshCardViews();
  }

  /**
   * Determines whether the user should be offered to set a tip, which is the case when this is their only card and no
   * tip is set yet.
   * 
   * @return true if a tip should be offered.
   */
  private boolean shouldOfferTip() {
    // accountDetails is the copy read in onCreate, so the card count and tip amount are those from
    // when the screen opened.
    return getIntent().hasExtra(EXTRA_CARD_INDEX_ID) && accountDetails.hasCards()
        && accountDetails.getCards().size() == 1 && accountDetails.getTipAmount() == 0
        && !getCityConfig().isHideAutoTip();
  }

  @Override
  public void onBackPressed() {
    saveAndExit();
  }

  /**
   * Saves any changes to the card and exits the activity.
   */
  private void saveAndExit() {
    // Compared against the original card. With no edits the screen exits without a request.
    if (cardEditor.hasChanges(card)) {
      DialogUtils.showDialog(this,
          ProgressDialogFragment.newInstance(getString(R.string.android_updating_card), true, false, null),
          "dialog_updating_card");
      // The screen stays open until updateCardReceiver runs. The dialog tag matches the one it
      // dismisses.
      new CardUpdateTask(application, updateCardAction, cardEditor).execute(new Void[0]);
    } else {
      // the user's card details haven't changed, just exit
      finishWithTipPrompt();
    }
  }

  /**
   * Finishes the activity, possibly offering the user to set a tip.
   */
  private void finishWithTipPrompt() {
    if (shouldOfferTip()) {
      // offer to set a tip
      Intent tipIntent = new Intent(this, AddTipActivity.class);
      // The tip screen starts before finish, so it appears in place of this one.
      tipIntent.putExtra("extra_default_tip", getCityConfig().getDefaultTipPercentage());
      startActivity(tipIntent);
    }
    this.finish();
  }

  /** Broadcast receiver for updating cards. */
  private BroadcastReceiver updateCardReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra reads as -1. Only 0 counts as success.
      int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
      // dismiss dialog
      DialogUtils.dismissDialog(CardSettingsActivity.this, "dialog_updating_card");

      if (error == 0) {
        // finish with tip prompt if applicable
        finishWithTipPrompt();
      } else {
        showErrorDialog(error);
      }
    }

  };

  /**
   * Broadcast receiver for deleting cards. Fetches the account details to see if the card has been deleted (this is
   * asynchronous)
   */
  private BroadcastReceiver deleteCardReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

      // Both 0 and 1405 lead to refetching the account. The deleting dialog stays up until
      // cardRemovedReceiver dismisses it.
      if (error == 0 || error == 1405) {
        // check card is actually deleted
        new FetchAccountTask(application, cardRemovedAction).execute(new Void[0]);
      } else {
        // ignore error if we're no longer focused on this activity
        if (!isFinishing()) {
          // dismiss dialog
          DialogUtils.dismissDialog(CardSettingsActivity.this, "dialog_deleting_card");
          showErrorDialog(error);
        }
      }
    }
  };

  /** Broadcast receiver for when the account details have been fetched after deleting the card */
  private BroadcastReceiver cardRemovedReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
      DialogUtils.dismissDialog(CardSettingsActivity.this, "dialog_deleting_card");

      // Any successful fetch finishes the screen. The fetched account is not read here.
      if (error == 0) {
        finish();
      } else {
        // ignore error if we're no longer focused on this activity
        if (!isFinishing()) {
          showErrorDialog(error);
        }
      }
    }

  };

}
