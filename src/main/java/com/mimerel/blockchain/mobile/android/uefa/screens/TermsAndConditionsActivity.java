/*
 * Shows the terms as HTML with working links, and keeps the accept button disabled until the agree
 * box is ticked. Accepting moves on to PictureRequirementActivity and declining returns to
 * RegisterActivity; each finishes this screen, and back presses do nothing.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ResourceUtils;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;

public class TermsAndConditionsActivity extends AbstractActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        // Sets text and listeners in one pass; running it again replaces the listeners and
        // disables accept again.
        initOrReloadComponentLayout();
    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed() {
    }

    private void initOrReloadComponentLayout() {
        final CheckBox agreeCheckbox = (CheckBox) findViewById(R.id.agree_checkbox);
        final Button declineButton = (Button) findViewById(R.id.decline_button);
        final Button acceptButton = (Button) findViewById(R.id.accept_button);
        TextView termsAndConditionsText = (TextView) findViewById(R.id.terms_conditions_text);

        // The string resource is converted from HTML; the movement method below is what makes its
        // links respond to taps.
        termsAndConditionsText.setText(ResourceUtils.fromHtml(getString(R.string.terms_conditions)));
        termsAndConditionsText.setMovementMethod(LinkMovementMethod.getInstance());

        agreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each tick or untick re-applies the matching button state through AppUtils.
                if (isChecked)
                    AppUtils.enableButton(getApplicationContext(), acceptButton);
                else
                    AppUtils.disableButton(getApplicationContext(), acceptButton);
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TermsAndConditionsActivity.this, PictureRequirementActivity.class);

                startActivity(intent);
                // Finishing here and in decline keeps this screen out of the back stack.
                finish();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TermsAndConditionsActivity.this, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Runs after the listeners are attached and sets the starting state; the listener only
        // fires on later changes, so ticking the box is what enables accept.
        AppUtils.disableButton(getApplicationContext(), acceptButton);
    }
}
