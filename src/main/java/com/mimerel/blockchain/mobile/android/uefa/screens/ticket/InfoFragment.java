/*
 * Builds a static info screen. HTML string resources are shown as text with clickable links, a
 * drawable is loaded into an image with Picasso, and a button and that image each open a support
 * page in the browser. French or English pages are chosen from the device language. One text view
 * is filled in onResume rather than onCreateView, so its text is applied again every time the
 * fragment resumes. The contacts-permission hook does nothing here.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ResourceUtils;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;

import java.util.Locale;

public class InfoFragment extends ContactsPermissionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        TextView infoText1 = (TextView) rootView.findViewById(R.id.fag_text_1);
        Button infoSupportButton = (Button) rootView.findViewById(R.id.fag_button_2);
        // infoText3 is looked up here but filled in onResume(), so its text is set again on each
        // call of onResume().
        TextView infoText3 = (TextView) rootView.findViewById(R.id.fag_text_3);
        TextView infoText4 = (TextView) rootView.findViewById(R.id.fag_text_4);
        ImageView videoImageView = (ImageView) rootView.findViewById(R.id.fag_image_4);

        infoText1.setText(ResourceUtils.fromHtml(getString(R.string.info_text_1)));
        // Without LinkMovementMethod the links in the HTML text would be drawn but would not
        // respond to taps.
        infoText1.setMovementMethod(LinkMovementMethod.getInstance());

        infoSupportButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Uri uri;
                // Compares display languages rather than whole locales, so any French locale, such
                // as fr-CA as well as fr-FR, selects the French page; every other language gets
                // the English one.
                if(Locale.FRANCE.getDisplayLanguage().equals(Locale.getDefault().getDisplayLanguage())){
                    uri = Uri.parse("https://support.example/hc/fr-fr");
                } else {
                    uri = Uri.parse("https://support.example/hc/en-us");
                }
                // ACTION_VIEW with an https URI lets the system choose a browser; startActivity
                // throws ActivityNotFoundException when no app can handle it.
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        infoText4.setText(ResourceUtils.fromHtml(getString(R.string.info_text_4)));
        infoText4.setMovementMethod(LinkMovementMethod.getInstance());

        // Picasso loads the drawable asynchronously and sets it on the view when ready, so the
        // image can appear after the screen does.
        Picasso.with(getActivity()).load(R.drawable.faq_image_video).into(videoImageView);

        videoImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Uri uri;
                if(Locale.FRANCE.getDisplayLanguage().equals(Locale.getDefault().getDisplayLanguage())){
                    uri = Uri.parse("https://support.example/hc/fr-fr/articles/360003227152");
                } else {
                    uri = Uri.parse("https://support.example/hc/en-us/articles/360003227152");
                }
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
        return rootView;
    }

    @Override
    public void onContactsGranted() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only rootView is kept as a field, so the view is found again here. This relies on
        // onCreateView(...) having set rootView first.
        TextView infoText3 = (TextView) rootView.findViewById(R.id.fag_text_3);
        infoText3.setText(ResourceUtils.fromHtml(getString(R.string.info_text_3)));
        infoText3.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
