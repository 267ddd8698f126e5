package com.si.pillbox.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.si.pillbox.R;

import java.util.Calendar;

public class AboutAsActivity extends AppCompatActivity implements View.OnClickListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_about_as);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    findViewById(R.id.btn_other_apps).setOnClickListener(this);
    findViewById(R.id.ivLogo).setOnClickListener(this);

    Calendar calendar = Calendar.getInstance();
    ((TextView)findViewById(R.id.txt_copyright)).setText(getString(R.string.copyright, calendar.get(Calendar.YEAR)));
  }

  private void openLink(String url) {
    // Wrapped in a chooser so the user picks which app opens the link.
    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), getString(R.string.intent_chooser)));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_other_apps:
        openLink(getString(R.string.our_apps_url));
        break;
      case R.id.ivLogo:
        openLink(getString(R.string.company_url));
        break;
    }
  }
}
