/*
 * Reads the Ad passed in the launching Intent, shows its title and loads its image into the
 * ImageView with Picasso. The button hands the ad's URL to whichever app handles ACTION_VIEW.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.model.Ad;
import com.drararen.android.R;
import com.squareup.picasso.Picasso;

/**
 * Shows the ad picked on the home page (extra "selected_ad"): its title and image. The button
 * opens the ad's link in a browser.
 */
public class AdActivity extends Activity {

    private Ad ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        // The extra has to be present, since ad is used at once and again in the click handler.
        ad = (Ad) getIntent().getSerializableExtra("selected_ad");
        TextView tvTitle = (TextView) findViewById(R.id.tv_ad_title);
        ImageView ivAdImage = (ImageView) findViewById(R.id.iv_ad_image);
        tvTitle.setText(ad.getTitle());
        Picasso.with(this).load(ad.getImageUrl()).into(ivAdImage);

        findViewById(R.id.btn_open_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Uri is parsed at click time, from the same Ad object read in onCreate.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getAdUrl())));
            }
        });
    }
}
