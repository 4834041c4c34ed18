/*
 * Menu screen with a banner ad. It wires three rows to one click handler, which opens
 * SettingsActivity, starts a mail composer for feedback or shows an About dialog with the
 * installed version name.
 */
package com.lanlera.supersaver;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class MoreActivity extends BannerAdActivity implements View.OnClickListener {
   
    private ProgressBar progressBar;
    private LinearLayout adContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        adContainer = (LinearLayout) findViewById(R.id.adContainer);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The spinner shown while the banner loads is hidden by both onLoaded and onFailed, so it
        // goes away whichever way the ad ends.
        showBanner(adContainer);
        initMenuRows();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initMenuRows() {
        View llSettings = findViewById(R.id.llSettings);
        View llFeedback = findViewById(R.id.llFeedback);
        View llAbout = findViewById(R.id.llAbout);

        llSettings.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        llAbout.setOnClickListener(this);
    }

    @Override
    public String getPlacementName() {
        return "YOUR_FACEBOOK_PLACEMENT_ID";
    }

    @Override
    public String getAdUnitId() {
        return "YOUR_ADMOB_AD_UNIT_ID";
    }

    @Override
    public void onLoaded() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onFailed() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * One listener serves all three rows; the view id picks the action, and any other id does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.llFeedback:
                sendFeedback();
                break;
            case R.id.llAbout:
                showAbout();
                break;
            default:
                break;

        }

    }

    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.about);
        // Fallback shown only if the package lookup below throws; otherwise the installed
        // versionName replaces it.
        String versionName = "1.1.18";
        try {
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version name fills the placeholder in the about_content string.
        builder.setMessage(getString(R.string.about_content, versionName));
        // The dialog has no buttons, so back or a tap outside is what closes it.
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void sendFeedback() {

        // ACTION_SENDTO with a mailto URI matches only apps that handle that scheme; when none is
        // installed, startActivity throws and the catch shows the no-mail-client toast instead of
        // crashing.
        try {
            Uri mailUri = Uri.parse("mailto:support@mail.example");
            Intent intent = new Intent(Intent.ACTION_SENDTO, mailUri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.no_mail_client, Toast.LENGTH_LONG).show();
        }

    }

}
