/*
 * Shows the progress of one download and lets the user pause, resume, add a path or open
 * preferences. onCreate takes the link from the launching intent's data, asks DownloadService to
 * start it, then registers six receivers whose handlers fill the circle view, the text views and
 * the play/pause menu icon from the service's broadcasts. The menu button picks pause or resume by
 * which icon it currently shows, and only the service's broadcasts change that icon. onDestroy
 * unregisters the same receivers and stops the service, so the download lives only as long as this
 * activity.
 */
package com.calteren.simpledownloader_v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

public class MainActivity extends ActionBarActivity {

    SharedPreferences sp;
    BroadcastReceiver generalBroadcast, pauseButtonBroadcast, downloadFinishedBroadcast, downloadStartedBroadcast
            , speedBroadcast, resumeButtonBroadcast;

    public String link = null;
    /**
     * Kept from onCreateOptionsMenu so the button receivers can find the playAndPause item.
     */
    private Menu menu;

    TextView tvFileCountValue, tvFileNameValue, tvProgressValue, tvSpeedValue, tvDownloadedValue
            , tvRemainingValue, tvDownloaded,tvSpeed, tvFileSizeValue, tvFileSize, tvRemaining
            , tvFileName, tvProgress, tvFileCount;
    CircleProgressView mCircleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Resizes and colors the status bar background view before the other views are set up.
        setStatusBarColor(findViewById(R.id.statusBarBackground), getResources().getColor(R.color.primary_color));
        setNavigationBarColor();

        setViews();
        setFonts();

        //getting file link with intent
        Uri data = getIntent().getData();
        // Without data, such as a launch from the home screen, link stays null and no download is
        // started.
        if(data != null) {

            link = data.toString();
        }

        // startService only queues the command, and the service runs it on the main thread after
        // onCreate returns, so the receivers registered below exist before any broadcast arrives.
        startDownload(link);
        regPercentsSizeBroadcast();
        regSetCurrentSpeedBroadcast();
        regStartFinishDownloadBroadcast();
        regPauseResumeButtonBroadcast();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each of the six receivers registered in onCreate is unregistered here.
        unregisterReceiver(generalBroadcast);
        unregisterReceiver(downloadFinishedBroadcast);
        unregisterReceiver(downloadStartedBroadcast);
        unregisterReceiver(speedBroadcast);
        unregisterReceiver(pauseButtonBroadcast);
        unregisterReceiver(resumeButtonBroadcast);

        // Stopping the service runs its onDestroy, which turns the notification into a dismissible
        // one.
        this.stopService(new Intent(getApplicationContext(), DownloadService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id){
            case R.id.playAndPause:

                // Compares drawable constant states: if the play icon is showing, the download
                // counts as paused and a resume command is sent, otherwise a pause command. The
                // icon is not changed here; it follows the service's broadcasts.
                if(item.getIcon().getConstantState()
                        .equals(getResources().getDrawable(R.drawable.play).getConstantState())) {

                    //resume download
                    final Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.putExtra(Constants.DOWNLOAD_STATUS, Constants.DOWNLOAD_RESUME);
                    startService(intent);
                }else{
                    //pause download
                    final Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.putExtra(Constants.DOWNLOAD_STATUS, Constants.DOWNLOAD_PAUSE);
                    startService(intent);

                }

                break;
            case R.id.add:
                new CustomDialogFragment().show(getSupportFragmentManager(), "path");

                break;

            case R.id.preferences:

                Intent i = new Intent(this,
                            PrefActivity.class);
                    startActivity(i);

                break;
        }

        // Every case still passes the item to the superclass, which handles items not matched
        // here.
        return super.onOptionsItemSelected(item);
    }

    public void startDownload(String link){
        // A null link does nothing; otherwise the service gets a new command with the link under
        // the "link" extra, the key onStartCommand reads.
        if (link != null) {
            //start download service
            final Intent intent = new Intent(getApplicationContext(), DownloadService.class);
            intent.putExtra(Constants.DOWNLOAD_STATUS, Constants.DOWNLOAD_NEW);
            intent.putExtra("link", link);

            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            startService(intent);
        }
    }

    public void setStatusBarColor(View statusBar, int color) {

        // Below KitKat the bar is left as is. From KitKat the status bar turns translucent so
        // content draws behind it, and the background view is sized to cover both bars: a 168 px
        // action bar and a 72 px status bar give a 240 px view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            int actionBarHeight = getActionBarHeight();
            int statusBarHeight = getStatusBarHeight();

            statusBar.getLayoutParams().height = actionBarHeight + statusBarHeight;
            statusBar.setBackgroundColor(color);
        }
    }

    public void setNavigationBarColor(){
        // Window.setNavigationBarColor exists only from Lollipop, so older devices keep their
        // default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.primary_color));
        }
    }

    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize and converts it from its dimension unit to pixels; a
        // theme without it gives 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when it is absent, leaving the height 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void regPauseResumeButtonBroadcast(){
        // A pause broadcast shows the play icon, which onOptionsItemSelected reads as a request to
        // send resume.
        pauseButtonBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MenuItem item = menu.findItem(R.id.playAndPause);
                item.setIcon(getResources().getDrawable(R.drawable.play));
            }
        };
        registerReceiver(pauseButtonBroadcast, new IntentFilter(Constants.BROADCAST_PAUSE));

        // A resume broadcast shows the pause icon, so the next tap sends pause.
        resumeButtonBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MenuItem item = menu.findItem(R.id.playAndPause);
                item.setIcon(getResources().getDrawable(R.drawable.pause));
            }
        };
        registerReceiver(resumeButtonBroadcast, new IntentFilter(Constants.BROADCAST_RESUME));
    }

    private void regStartFinishDownloadBroadcast() {

        downloadFinishedBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Forces the finished state, since the last progress broadcast may have reported
                // less than 100 percent, and zeroes the speed text.
                mCircleView.setValue(100f);
                tvProgressValue.setText("100%");
                tvSpeedValue.setText("0 b/s");

            }
        };
        registerReceiver(downloadFinishedBroadcast, new IntentFilter(Constants.BROADCAST_DOWNLOAD_FINISHED));


        downloadStartedBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Ends the indeterminate spin started in setViews once the service has sent the
                // size.
                mCircleView.stopSpinning();
                // The size arrives as an int extra and reads as 0 if the extra is absent; it is -1
                // when the server gave no length.
                tvFileSizeValue.setText("" +
                        FileHelper.bytesToMegabytes(intent.getIntExtra(Constants.TOTAL_SIZE, 0)));

                // BROADCAST_NAME doubles as the extra key for the file name.
                tvFileNameValue.setText(intent.getStringExtra(Constants.BROADCAST_NAME));

            }
        };
        registerReceiver(downloadStartedBroadcast, new IntentFilter(Constants.BROADCAST_DOWNLOADS_START));
    }

    private void regSetCurrentSpeedBroadcast() {

            speedBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // A zero speed leaves the previous text in place, so a stall keeps the last
                    // nonzero reading.
                    if(intent.getLongExtra(Constants.CURRENT_SPEED , 0) != 0)
                    tvSpeedValue.setText(
                            FileHelper.bytesToMegabytes(intent.getLongExtra(Constants.CURRENT_SPEED,0)) + "/s");

                    // Zero remaining time is likewise skipped; other values are shown as the raw
                    // number with an " s" suffix.
                    if(intent.getLongExtra(Constants.CURRENT_TIME_REMAINING , 0) !=0 )
                        tvRemainingValue.setText(intent.getLongExtra(Constants.CURRENT_TIME_REMAINING, 0) + " s");

                }
            };
            registerReceiver(speedBroadcast, new IntentFilter(Constants.BROADCAST_SPEED));

    }

    private void regPercentsSizeBroadcast() {

        generalBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The downloaded size is read as a long and cast to int before FileHelper converts
                // it.
                tvDownloadedValue.setText((FileHelper.bytesToMegabytes((int) intent.
                        getLongExtra(Constants.CURRENT_SIZE, 10))));

                // The circle takes the percent truncated to a whole number, so 42.78 shows as 42.
                mCircleView.setValue((int) intent.getDoubleExtra(Constants.CURRENT_PERCENT, 0));

                // "%(.2f" rounds to two decimals and would put a negative value in parentheses, so
                // 42.786 shows as "42.79%".
                tvProgressValue.setText(String.format("%(.2f",
                        intent.getDoubleExtra(Constants.CURRENT_PERCENT, 0)) + "%");

            }
        };
        registerReceiver(generalBroadcast, new IntentFilter(Constants.BROADCAST_GENERAL));

    }

    private void setFonts() {
        String fontPath = "fonts/IntervalSansPro-Light.otf";
        // The font is loaded from the app's assets once and shared by all the text views.
        Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);

        // Value fields are bold, while their labels below use the plain face.
        tvFileCountValue.setTypeface(typeface, Typeface.BOLD);
        tvFileNameValue.setTypeface(typeface, Typeface.BOLD);
        tvProgressValue.setTypeface(typeface, Typeface.BOLD);
        tvRemainingValue.setTypeface(typeface, Typeface.BOLD);
        tvSpeedValue.setTypeface(typeface, Typeface.BOLD);
        tvDownloadedValue.setTypeface(typeface, Typeface.BOLD);
        tvFileSizeValue.setTypeface(typeface, Typeface.BOLD);

        tvFileCount.setTypeface(typeface);
        tvFileName.setTypeface(typeface);
        tvProgress.setTypeface(typeface);
        tvRemaining.setTypeface(typeface);
        tvSpeed.setTypeface(typeface);
        tvDownloaded.setTypeface(typeface);
        tvFileSize.setTypeface(typeface);
    }

    private void setViews() {
        //Circle progress view
        mCircleView = (CircleProgressView) findViewById(R.id.circleView);

        tvFileCountValue = (TextView) findViewById(R.id.tvFileCountValue);
        tvFileNameValue = (TextView) findViewById(R.id.tvFileNameValue);
        tvProgressValue = (TextView) findViewById(R.id.tvProgressValue);
        tvRemainingValue = (TextView) findViewById(R.id.tvRemainingValue);
        tvSpeedValue = (TextView) findViewById(R.id.tvSpeedValue);
        tvDownloadedValue = (TextView) findViewById(R.id.tvDownloadedValue);
        tvFileSizeValue = (TextView) findViewById(R.id.tvFileSizeValue);

        tvFileCount = (TextView) findViewById(R.id.tvFileCount);
        tvFileName = (TextView) findViewById(R.id.tvFileName);
        tvProgress = (TextView) findViewById(R.id.tvProgress);
        tvRemaining = (TextView) findViewById(R.id.tvRemaining);
        tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvDownloaded = (TextView) findViewById(R.id.tvDownloaded);
        tvFileSize = (TextView) findViewById(R.id.tvFileSize);

        // A maximum of 100 makes the circle value a percentage, matching the percent broadcast.
        mCircleView.setMaxValue(100);//TODO change to get exact size and calculate percent of total

        mCircleView.setUnit("%");
        mCircleView.setShowUnit(true);
        mCircleView.setValue(0);
        mCircleView.setTextColor(getResources().getColor(R.color.textColor));

        mCircleView.setContourColor(getResources().getColor(R.color.primary_color));
        mCircleView.setBarColor(getResources().getColor(R.color.filingLine));
        mCircleView.setSpinBarColor(getResources().getColor(R.color.filingLine));
        // The circle spins without a value until the start broadcast calls stopSpinning.
        mCircleView.spin();
        mCircleView.setSpinSpeed(1);
        mCircleView.setSpinningBarLength(100);
    }

}
