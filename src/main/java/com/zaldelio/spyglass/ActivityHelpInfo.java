package com.zaldelio.spyglass;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class ActivityHelpInfo extends ActivityBase {

    private static final String X_VIDS_LINK = "https://vendor.example/spyglass/videos.html";
    private static final String X_DOCS_LINK = "https://vendor.example/spyglass/manuals.html";
    private static final String X_FEED_LINK = "https://vendor.example/spyglass/support.html";
    private static final String X_ITNS_LINK = "market://details?id=com.example.spyglass";

    /**
     * Request codes for the two action sheets; onActivityResult tells the sheets apart by these
     * values, so they must stay distinct.
     */
    private final static int ACTION_SHEET_RESET  = 1;
    private final static int ACTION_SHEET_REVIEW = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SGLog.d("ActivityConverter: onCreate");

        // props
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // The two-argument Html.fromHtml used here exists only from API level 24; flag 0 selects
        // the legacy HTML mode.
        setTitle(Html.fromHtml("<font color=\"#cccccc\">" + getString(R.string.help_and_info) + "</font>", 0));


        setContentView(R.layout.activity_help_info);

        // Plays the slide-in from the left for this screen while the previous screen keeps still.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);

        // paddings here
        {
            // The same device inset pads the bottom of the outer layout and the top of the table
            // layout.
            final int paddingBottom = SGDeviceInfo.padding_max();
            final int paddingTop = 0;

            View vConverterLayout = findViewById(R.id.converter_layout);
            vConverterLayout.setPadding(0, paddingTop, 0, paddingBottom);

            View vTableLayout = findViewById(R.id.tableLayout);
            vTableLayout.setPadding(0, paddingBottom, 0, 0);
        }

        // buttons
        {
            // The reset button is drawn fainter than the done button.
            findViewById(R.id.btn_reset).setAlpha(0.33f);

            findViewById(R.id.btn_done).setAlpha(0.77f);
        }

        {
            TextView lblCreditsApp = findViewById(R.id.lbl_credits_app);

            try
            {
                // getPackageInfo can throw if the package is not found; the catch then leaves the
                // label with its layout text.
                String versionName = (getPackageManager().getPackageInfo(getPackageName(), 0)).versionName;

                lblCreditsApp.setText(String.format(Locale.US, getString(R.string.spyglass_v), versionName));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        {
            TextView lblCopyright = findViewById(R.id.copyright);

            try
            {
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);

                // The format string gets the year as a string, so its placeholder must take a
                // string.
                lblCopyright.setText(String.format(Locale.US, getString(R.string.c_pavel_ahafonau), String.valueOf(year)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case ACTION_SHEET_RESET:
            {
                if (resultCode == RESULT_OK)
                {
                    // A result without the pressed-button extra gives -1, which matches no case
                    // below, so nothing happens.
                    int actionNum = data.getIntExtra("ACTION_PRESSED_BTN", -1);

                    switch (actionNum)
                    {
                        case 0:
                        {
                            // Index 0 is the only entry in the button array built in
                            // btnResetPressed; the cancel label is passed separately.
                            SGSettings.reset(this);
                        }break;
                    }
                }
                break;
            }

            case ACTION_SHEET_REVIEW:
            {
                if (resultCode == RESULT_OK)
                {
                    int actionNum = data.getIntExtra("ACTION_PRESSED_BTN", -1);

                    // Indexes follow the button array in btnReviewPressed: 0 is support and
                    // feedback, which opens the support page, and 1 is review, which opens the
                    // store listing.
                    switch (actionNum)
                    {
                        case 0:
                        {
                            openUrl(X_FEED_LINK);
                        }break;

                        case 1:
                            openUrl(X_ITNS_LINK);
                            break;
                    }
                }
                break;
            }
        }
    }

    // actions
    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * The exit transition is set right after finish so that it applies to this screen closing,
     * sliding it out to the right.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    public void btnDonePressed(View view)
    {
        LOG("btnDonePressed");

        finishActivity();
    }

    public void btnResetPressed(View view)
    {
        LOG("btnResetPressed");

        // Builds the reset sheet with no title, a single reset button, a cancel label and the
        // warning text colour.
        Intent intent = ActivityActionSheet.createActionSheet(
                this,
                null,
                new String[] {getString(R.string.reset)},
                getString(R.string.cancel),
                getResources().getColor(R.color.colorWarningText)
        );

        startActivityForResult(intent, ACTION_SHEET_RESET);
    }

    public void btnDocumentationPressed(View view)
    {
        LOG("btnDocumentationPressed");
        openUrl(X_DOCS_LINK);
    }

    public void btnVideosPressed(View view)
    {
        LOG("btnVideosPressed");
        openUrl(X_VIDS_LINK);
    }

    public void btnSupportPressed(View view)
    {
        LOG("btnSupportPressed");
        openUrl(X_FEED_LINK);
    }

    public void btnReviewPressed(View view)
    {
        LOG("btnReviewPressed");
        // Unlike the reset sheet, this one has a title, a message and two buttons, and it uses the
        // default colours.
        Intent intent = ActivityActionSheet.createActionSheet(
                this,
                getString(R.string.bug_or_features_suggestion),
                getString(R.string.if_you_like_spyglass),
                new String[] {getString(R.string.support_and_feedback), getString(R.string.review)},
                getString(R.string.no_thanks)
        );

        startActivityForResult(intent, ACTION_SHEET_REVIEW);

    }
}
