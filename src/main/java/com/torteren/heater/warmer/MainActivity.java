/*
 * Runs a controller thread that loops until a run flag is cleared. Each pass starts a batch of
 * busy worker threads, lets them run for an on-period, stops them, then waits for an off-period.
 * The batch size and both periods come from the current heat level, which the increase and
 * decrease buttons move between 0 and 5 while swapping the level image. A battery broadcast
 * receiver keeps the temperature label current. The controller, Back and destroy share the worker
 * array and guard it by synchronizing on it.
 */
package com.torteren.heater.warmer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity {

    AdView adView;


    ImageView heatLevelImageView;
    int heatLevel = 0;
    /**
     * Each table has six entries and is indexed by heatLevel (0 to 5). For example, level 2 starts
     * 9 workers, runs them for 15000 ms, then pauses 3000 ms.
     */
    int[] levelIDs = new int[]{R.drawable.level_00, R.drawable.level_01, R.drawable.level_02, R.drawable.level_03, R.drawable.level_04, R.drawable.level_05};
    int[] threadOnTime = new int[]{10, 15000, 15000, 15000, 2*10000, 4*10000};
    int[] threadOFFTime = new int[]{5*1000, 3*1000, 3*1000, 3*1000, 3*1000, 1*1000};
    int[] threadCount = new int[]{1, 3, 9, 15, 25, 35};

    HeatThread[] threads;
    volatile boolean isRuning = true;
    Thread smartHeatThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);


        heatLevelImageView = (ImageView) findViewById(R.id.heatLevelImageView);

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Battery-changed is a sticky broadcast, so registering returns the latest battery intent
        // and the label is filled at once.
        Intent batteryStatus = MainActivity.this.registerReceiver(batteryStatusChangeReceiver, ifilter);
        int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // The extra is in tenths of a degree Celsius, so 315 shows as 31.5. A missing extra gives
        // 0.
        float tempInC = (float)temp/10;
        TextView cpuTemperatureTextView = (TextView) findViewById(R.id.cpuTemperatureTextView);
        cpuTemperatureTextView.setText(tempInC+"");


        // The largest thread count is 35, so the start and stop loops only use the first 35 slots.
        threads = new HeatThread[55];

        // Cycles worker threads on and off according to the current heat level
        smartHeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRuning){
                    synchronized (threads) {
                        // heatLevel is read again for the count and for each sleep. A button press
                        // between those reads changes only the later steps of the current pass.
                        for (int i=0; i< threadCount[heatLevel]; i++){
                            threads[i] = new HeatThread();
                            threads[i].start();
                        }
                    }
                    try {
                        // An interrupt from onDestroy ends this sleep early. The exception is
                        // caught, and the loop then rechecks isRuning.
                        Thread.sleep(threadOnTime[heatLevel]);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    synchronized (threads) {
                        // Workers are stopped by clearing their flag, because their math loop
                        // never checks for interrupts. Each slot is then nulled, ready for the
                        // next batch.
                        for (int i=0; i<35; i++){
                            if(threads[i]!=null){
                                threads[i].isRunning = false;
                                threads[i].interrupt();
                            }
                            threads[i] = null;
                        }
                    }
                    try {
                        Thread.sleep(threadOFFTime[heatLevel]);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        smartHeatThread.start();

    }

    @Override
    public void onBackPressed() {
        // The flag is cleared first so the controller starts no new batch once its current sleep
        // ends.
        isRuning = false;

        synchronized (threads) {
            for (int i=0; i<35; i++){
                if(threads[i]!=null){
                    threads[i].isRunning = false;
                    threads[i].interrupt();
                }
                threads[i] = null;
            }
        }

        super.onBackPressed();
    }

    public void onIncrease(View view) {
        // The cap of 5 is the last valid index into the level tables.
        if(heatLevel<5){
            heatLevel++;
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text_view);
        statusTextView.setText("ON");
        heatLevelImageView.setBackgroundResource(levelIDs[heatLevel]);
        Log.i("tags" , heatLevel+" level");
    }

    public void onDecrease(View view) {
        if(heatLevel>0){
            heatLevel--;
        }
        else {
            TextView statusTextView = (TextView) findViewById(R.id.status_text_view);
            statusTextView.setText("OFF");
        }
        heatLevelImageView.setBackgroundResource(levelIDs[heatLevel]);
        Log.i("tags" , heatLevel+" level");
    }

    BroadcastReceiver batteryStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            float tempInC = (float)temp/10;
            TextView cpuTemperatureTextView = (TextView) findViewById(R.id.cpuTemperatureTextView);
            cpuTemperatureTextView.setText(tempInC+"");

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registration made in onCreate.
        unregisterReceiver(batteryStatusChangeReceiver);
        // Ends the cycle without Back too, as on rotation.
        isRuning = false;
        smartHeatThread.interrupt();
    }


    // Keeps the CPU busy until isRunning is cleared
    class HeatThread extends Thread{
        volatile boolean isRunning = true;
        @Override
        public void run() {
            double[] doubles = new double[1024];
            for (int i=0; i<1024 && isRunning; i++){
                // The result is only stored, which gives the loop steady floating-point work.
                doubles[i] = Math.sin(i*Math.random()) + Math.exp(i*Math.random() + i + 1) + Math.exp(i*Math.random() + i+10) + Math.exp(i*Math.random() + i+20) + Math.exp(i*Math.random() + i+100) + Math.exp(i*Math.random() + i+95);
                // Setting i to 0 makes the loop's increment start the next sweep at 1. The loop
                // then runs 1 to 1023 again until isRunning is cleared.
                if(i==1023){
                    i=0;
                }
            }
        }
    }

}
