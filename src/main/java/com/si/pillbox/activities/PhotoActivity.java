/*
 * Shows one image with a title and an OK button that closes the screen. The file named by the
 * "bitmap" extra is loaded by BitmapLoader and delivered through a callback; the title comes from
 * the "photo_name" extra.
 */
package com.si.pillbox.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.si.pillbox.R;
import com.si.pillbox.util.BitmapLoader;

public class PhotoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);
        final ImageView photoView = (ImageView) findViewById(R.id.img_photo);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        Button ok = (Button) findViewById(R.id.btn_ok);

        // The action bar is hidden only when the theme provides one.
        if(getActionBar()!=null) getActionBar().hide();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without extras the screen closes at once, as it also does when the loader returns null.
        if (getIntent() != null && getIntent().getExtras() != null) {

            String sourceFile = getIntent().getStringExtra("bitmap");
            titleView.setText(getIntent().getStringExtra("photo_name"));

            BitmapLoader.loadBitmapAsync(this, sourceFile, new BitmapLoader.BitmapCallback() {
                @Override
                public void onLoaded(Bitmap b) {
                    // The progress bar stays until a bitmap arrives; a null result closes the
                    // screen instead.
                    if (b == null) {
                        finish();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        photoView.setImageBitmap(b);
                    }
                }
            });


        } else {
            finish();
        }
    }
}
