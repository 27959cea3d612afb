/*
 * Shows a confirmation screen where the user picks a cost centre for the card named by the
 * "card_id" extra and types a reference, then returns both to the caller. onCreate reads the
 * "is_prebook", "reference" and "cost_centre_id" extras and fills the spinner with the card's
 * organization cost centres. When the organization demands a reference, requireReference keeps the
 * confirm button disabled until the field holds non-blank text. submit returns the selected
 * CostCentre and the reference with RESULT_OK; the close button finishes without setting a result.
 */
package com.renmelia.consumer.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.utils.CardUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfirmCostCentreActivity extends BaseActivity {

    private EditText referenceEditText;
    private Spinner costCentreSpinner;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation from saved state the screen closes at once instead of rebuilding, so the
        // caller receives no result.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.confirm_cost_centre_layout);

        confirmButton = (Button) findView(R.id.confirm_button);
        if (getIntent().getBooleanExtra("is_prebook", false)) {
            confirmButton.setText(R.string.confirm_and_prebook);
        } else {
            confirmButton.setText(R.string.confirm_and_hail);
        }

        referenceEditText = (EditText) findView(R.id.reference_edit_text);
        // The card is assumed to be in the stored account; a null card makes the calls below
        // throw.
        Card card = CardUtils.findCard(getIntent().getStringExtra("card_id"),
                preferences.getAccountDetails().getCards());
        String reference = getIntent().getStringExtra("reference");
        String costCentreId = getIntent().getStringExtra("cost_centre_id");
        CostCentre userChosenCostCentre = null;
        // An absent or empty id leaves userChosenCostCentre null, so the card's default cost
        // centre is selected below.
        if (!TextUtils.isEmpty(costCentreId)) {
            userChosenCostCentre = card.getCostCentreById(costCentreId);
        }

        // Runs after the confirm label is set, because requireReference replaces that label with
        // the "reference required" one.
        if (card.isOrganizationReferenceMandatory()) {
            requireReference();
        }

        // The watcher is attached before this text is set, so a non-blank prefilled reference
        // fires afterTextChanged and re-enables the button.
        if (!TextUtils.isEmpty(reference)) {
            referenceEditText.setText(reference);
        }

        costCentreSpinner = (Spinner) findView(R.id.cost_centre_spinner);
        CostCentre defaultCostCentre = card.getDefaultCostCentre();
        List<CostCentre> costCentres = new ArrayList<>();
        // The "don't know" entry has a null id and, when present, is always first; it is left out
        // when the card has a default or the organization requires a cost centre.
        if (defaultCostCentre == null
                && !card.isOrganizationCostCentreMandatory()) {
            costCentres.add(new CostCentre(null, getString(R.string.dont_know)));
        }
        costCentres.addAll(card.getOrganizationCostCentres());
        ArrayAdapter<CostCentre> adapter = new ArrayAdapter<>(this,
                R.layout.centered_spinner_item, costCentres);
        adapter.setDropDownViewResource(R.layout.centered_spinner_dropdown_item);
        costCentreSpinner.setAdapter(adapter);
        // An earlier choice from the caller wins over the card default; indexOf matches by
        // CostCentre.equals, which compares ids only.
        if (userChosenCostCentre != null) {
            costCentreSpinner.setSelection(costCentres.indexOf(userChosenCostCentre));
        } else {
            costCentreSpinner.setSelection(costCentres.indexOf(defaultCostCentre));
        }

        TextView costCentreRequired = (TextView) findView(R.id.cost_centre_required_message);
        costCentreRequired.setText(getString(R.string.confirm_cost_centre_message, card.getOrganizationName()));

        findView(R.id.close_button)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        findView(R.id.confirm_button)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void requireReference() {
        confirmButton.setText(R.string.reference_required);
        confirmButton.setEnabled(false);

        referenceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignored
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignored
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank and whitespace-only text both count as missing.
                if (s.toString().trim().isEmpty()) {
                    confirmButton.setText(R.string.reference_required);
                    confirmButton.setEnabled(false);
                } else {
                    // Restores the same label onCreate picked from the "is_prebook" extra.
                    confirmButton.setText(getIntent().getBooleanExtra("is_prebook", false)
                            ? R.string.confirm_and_prebook : R.string.confirm_and_hail);
                    confirmButton.setEnabled(true);
                }
            }
        });
    }

    private void submit() {
        // This can be the "don't know" entry with a null id; it is returned as is.
        CostCentre costCentre = (CostCentre) costCentreSpinner.getSelectedItem();
        String reference = referenceEditText.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("cost_centre", costCentre);
        intent.putExtra("reference", reference);
        setResult(RESULT_OK, intent);
        finish();
    }

}
