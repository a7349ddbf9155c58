/*
 * Lets the user pick a channel plus a start and end time, then plays that past span or downloads
 * it. onCreate reads the account hash and device uid from preferences and calls
 * getCatchUpChannelsArray, whose worker thread parses the channel list and hands it to
 * initCatchUpChannelsList on the main thread, which fills arrays indexed by list position and
 * builds the channel picker. One inflated date-time view serves both the start and end dialogs,
 * whose OK buttons store epoch seconds in start and end. Play opens CatchUpPlayerActivity with an
 * archive playlist URL; download runs downloadFile, DownloadFileTask, then saveToDisk.
 */
package com.braralin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.player.CatchUpPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class CatchUpActivity extends AppCompatActivity {
    /**
     * One ExoPlayer source per channel, stored at the channel's position in the downloaded JSON
     * array; slots past the channel count stay null.
     */
    private MediaSource[] mediaSources;
    /**
     * Display labels in the form "LCN     Name", one per channel. The index is the JSON array
     * position, which is also the dialog row and the value kept in selectedChannelNumber.
     */
    private String[] ChannelsList;
    /**
     * Assigned on the fetch thread in getCatchUpChannelsArray and read on the main thread only
     * after runOnUiThread hands control back, so initCatchUpChannelsList always sees the parsed
     * array.
     */
    private JSONArray channelsArray;
    private JSONObject json;
    /**
     * Account hash from preferences, "0" when absent. It is sent as the "ac" parameter of the
     * channel list request, as the "token" parameter of every stream URL and in the path given to
     * the download client.
     */
    private String accountStored;
    /**
     * Device uid from preferences, null when the key is missing. It becomes the "uid" query
     * parameter and the user agent string passed to DefaultHttpDataSourceFactory.
     */
    private String uid;
    /**
     * Position of the chosen channel in ChannelsList and channelsStreams. It stays 0 until a row
     * is picked, matching the dialog's initially checked row 0, so play and download use the first
     * channel by default.
     */
    private int selectedChannelNumber=0;
    private Button catchupStartButton, catchupEndButton,catchupChannelsListButton;
    private Button fab,fabdown;
    /**
     * Epoch seconds parsed from the picker by the start and end dialogs. Both stay 0 until set,
     * and the play and download buttons derive duration as end minus start.
     */
    private long start=0,end=0;

    //Datetimepicker elements
    TextView dayText,monthText,yearText;
    TextView hourText,minuteText;
    private Button dayUpBtn,dayDownBtn,monthUpBtn,monthDownBtn,yearUpBtn,yearDownBtn,hourUpBtn,hourDownBtn,minuteUpBtn,minuteDownBtn;
    Calendar calendar;
    int year,month,day;
    static int hour,minute;
    private View dialogView;
    /**
     * Number of days in the month shown in the picker. The month and year buttons recompute it,
     * and the day buttons wrap at it.
     */
    private int maxDay=31;
    /**
     * Each format is applied to the moment the activity is constructed, so the picker opens on
     * that day and time. Two digits for each part and four for the year. Locale.US keeps ASCII
     * digits, which the button handlers read back with Integer.parseInt.
     */
    private DateFormat dayFormat=new SimpleDateFormat("dd", Locale.US);
    private String currentDay=dayFormat.format(new Date());
    private DateFormat monthFormat=new SimpleDateFormat("MM", Locale.US);
    private String currentMonth=monthFormat.format(new Date());
    private DateFormat yearFormat=new SimpleDateFormat("yyyy", Locale.US);
    private final String currentYear=yearFormat.format(new Date());
    private DateFormat hourFormat=new SimpleDateFormat("HH", Locale.US);
    private String currentHour=hourFormat.format(new Date());
    private DateFormat minuteFormat=new SimpleDateFormat("mm", Locale.US);
    private String currentMinute=minuteFormat.format(new Date());
    /**
     * Null until initCatchUpChannelsList has run, which is why the channel list button checks it
     * before showing.
     */
    private AlertDialog CatchUpChannelsListDialog;

    /**
     * Base URL for archive requests per channel: the channel's Stream value with its last 10
     * characters dropped. The play button appends "archive-<start>-<duration>.m3u8", and the
     * download client uses it as its root.
     */
    private String[] channelsStreams;

    /**
     * Set in onCreate to three days after and three days before the moment it runs, in
     * milliseconds.
     */
    private long minDate,maxDate;

    /**
     * Picker text in "dd/MM/yyyy - HH:mm" form, as shown on screen and parsed into start and end.
     */
    private String startString="",endString="";
    private long unixTime;
    /**
     * Span in seconds (end - start), recomputed on every press of the play or download button.
     */
    private long duration;
    /**
     * Maps list position to channel ID; ChannelsNumbersFromIDs maps back. A channel ID is used
     * directly as an array index, so IDs have to fall within 0..4999.
     */
    private int[] ChannelsIDsFromNumbers;
    private int[] ChannelsNumbersFromIDs;


    /**
     * Same preferences file as PlayerActivity, the source of account_hash and dev_uid.
     */
    private SharedPreferences prefs;
    String logTag ="CATCHUP";

    /**
     * Root view of the layout and the target of the immersive flags in hideSystemUi.
     */
    private View mContentView;

    /**
     * Builds a Retrofit client rooted at the channel's archive base, with the account and a
     * "catchup/<account>/<uid>" string as the other arguments, and requests fileURL relative to
     * it. The call is queued, so this returns at once. A successful response body is handed to a
     * new DownloadFileTask, which writes it to disk.
     */
    private void downloadFile(String fileRootUrl,String fileURL,final String fileName) {
        // Create a file downloading instance
        Retrofit retrofit = ApiService.getClient(accountStored,fileRootUrl,"catchup/"+ accountStored +"/"+uid);
        ApiInterface downloadService = retrofit.create(ApiInterface.class);
        Call<ResponseBody> call = downloadService.downloadFileByUrl(fileURL);

        //Asynchronous call
        call.enqueue(new Callback<ResponseBody>() {
            // Any non-2xx status counts as a failure, and no task is started.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                    // Stored in the field before execute, because saveToDisk and the dialog's
                    // cancel button both reach the task through downloadTask rather than through a
                    // parameter.
                    downloadTask=new DownloadFileTask(fileName);
                    downloadTask.execute(response.body());
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_SHORT).show();
            }
        });
    }


    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        mContentView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Builds the channel picker once from the labels. Picking a row stores its index through
     * setChannelTitle and closes the dialog. When no start time has been chosen yet, "<--" is
     * shown in the start field as a prompt. Cancel only closes the dialog.
     */
    private void initCatchUpChannelsDialog(final String[] channelsList){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.splashScreenDialogTheme);
        builder.setTitle(getResources().getString(R.string.selectchannel));
        builder.setSingleChoiceItems(channelsList, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setChannelTitle(which);
                CatchUpChannelsListDialog.dismiss();
                if(catchupStartText.getText().equals("")) catchupStartText.setText("<--");
                hideSystemUi();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        CatchUpChannelsListDialog = builder.create();
    }

    /**
     * Runs on the main thread after channelsArray is parsed. Each entry must have ID, LCN, Name,
     * Type and Stream. When an entry throws JSONException, it is logged and the loop moves on,
     * leaving that position's slots at their defaults. The dialog is built only after every entry
     * has been tried.
     */
    private void initCatchUpChannelsList() {
        //Create arrays to hold info about downloaded channels
        mediaSources = new MediaSource[5000];
        channelsStreams = new String[5000];
        ChannelsList = new String[channelsArray.length()];
        ChannelsIDsFromNumbers = new int[5000];
        ChannelsNumbersFromIDs = new int[5000];

        //Populate the ExoPlayer mediaSources array objects from the json
        for (int i = 0; i < channelsArray.length(); i++) {
            try {
                //Load JSON Channel by index
                json = channelsArray.getJSONObject(i);
                // Position to ID and ID to position. For example, entry 0 with ID 42 gives
                // ChannelsIDsFromNumbers[0]=42 and ChannelsNumbersFromIDs[42]=0.
                ChannelsIDsFromNumbers[i] = json.getInt("ID");
                ChannelsNumbersFromIDs[json.getInt("ID")] = i;
                // For LCN 5 and Name "News" the label is "5     News", with five spaces between.
                ChannelsList[i]=json.getInt("LCN")+"     "+json.getString("Name");
                // Type "HLS" gets an HlsMediaSource; every other type gets a progressive
                // ExtractorMediaSource. Both use the same URL: Stream followed by
                // "?token=<account>&chid=<ID>&uid=<uid>".
                if(json.get("Type").equals("HLS"))
               mediaSources[i] =
                        new HlsMediaSource(Uri.parse(json.get("Stream").toString()+"?token="+accountStored+"&chid="+json.get("ID")+"&uid="+uid),
                                new DefaultHttpDataSourceFactory(uid), null, null);
                else
                    mediaSources[i]=new ExtractorMediaSource(Uri.parse(json.get("Stream").toString()+"?token="+accountStored+"&chid="+json.get("ID")+"&uid="+uid),
                            new DefaultHttpDataSourceFactory(uid), new DefaultExtractorsFactory().setTsExtractorFlags(1), null,null);
                // Drops the last 10 characters of Stream. A 40-character Stream keeps its first
                // 30, and archive file names are appended to that prefix.
                channelsStreams[i]=json.get("Stream").toString().substring(0,json.get("Stream").toString().length()-10);
            } catch (JSONException e) {
                e.printStackTrace();
                System.err.println("JSON Error");
            }
        }
        initCatchUpChannelsDialog(ChannelsList);
    }

    /**
     * Writes a response body to disk off the main thread. saveToDisk runs inside doInBackground
     * and reports (bytes so far, total bytes) pairs through doProgress, which onProgressUpdate
     * then handles on the main thread. The result is always null.
     */
    private class DownloadFileTask extends AsyncTask<ResponseBody, Pair<Integer, Long>, String> {
        private ProgressDialog progressDialog;
        private String fileName;

        private DownloadFileTask(String fileName){
            this.fileName = fileName;
        }

        @Override
        protected String doInBackground(ResponseBody... bodies) {
            saveToDisk(bodies[0], fileName);
            return null;
        }

        @Override
        protected void onProgressUpdate(Pair<Integer, Long>... progress) {

            // saveToDisk sends (100, 100) once the copy loop ends, and this branch turns that pair
            // into the success toast.
            if(progress[0].first==100)    Toast.makeText(getApplicationContext(), getResources().getString(R.string.filedownloadedsuccess), Toast.LENGTH_SHORT).show();

            if (progress[0].second > 0) {
                // Percentage of bytes received. 1048576 of 4194304 gives 0.25 * 100 = 25. An
                // unknown length (contentLength -1) or zero skips the bar update.
                int currentProgress = (int) ((double) progress[0].first / (double) progress[0].second * 100);
                progressDialog.setProgress(currentProgress);
            }

            // A first value of -1 is treated as a failure signal and shows a long failure toast.
            if(progress[0].first==-1){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Exposes the protected publishProgress to saveToDisk, which runs on this task's worker
         * thread.
         */
        public void doProgress(Pair<Integer, Long> progressDetails) {
            publishProgress(progressDetails);
        }

        @Override
        protected void onPostExecute(String result) {
            onDownloadFinished(result);
        }

        /**
         * Empty hook called from onPostExecute with the task result.
         */
        protected void onDownloadFinished(String result){

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CatchUpActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.downloading)+"\n"+fileName);
            progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadTask.cancel(true);
                }
            });
            progressDialog.show();
            // Focus goes to the cancel button so that key navigation, such as a remote's select
            // key, reaches it right away.
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        }

    }

    /**
     * The task started by the latest successful download response; it is replaced on each new
     * download.
     */
    DownloadFileTask downloadTask;

    /**
     * Called on the task's worker thread. It copies the body to Downloads/<fileName> in 4096-byte
     * reads, publishes a progress pair after every write, then flushes and publishes the (100,
     * 100) completion pair. On an IOException it cancels the progress dialog and posts a failure
     * toast to the main looper, because this thread cannot show a Toast itself.
     */
    private void saveToDisk(ResponseBody body,final String fileName) {
        try {
            File destinationFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), fileName);
            InputStream is = null;
            OutputStream os = null;
            try {
                is = body.byteStream();
                os = new FileOutputStream(destinationFile);
                byte data[] = new byte[4096];
                int count;
                int progress=0;
                // The declared body length, or -1 when the server sends none; onProgressUpdate
                // skips the bar in that case.
                long fileSize=body.contentLength();
                Log.d(logTag,"File Size="+fileSize);
                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                    // Running byte total. After reads of 4096 and 1000 bytes, the pair sent is
                    // (5096, fileSize).
                    progress +=count;
                    Pair<Integer, Long> pairs = new Pair<>(progress,fileSize);
                    downloadTask.doProgress(pairs);
                    Log.d(logTag, "Progress: " + progress + "/" + fileSize + " >>>> " + (float) progress / fileSize);
                }
                os.flush();
                Log.d(logTag,destinationFile.getParent());
                // Completion signal, sent only when the read loop reaches end of stream without an
                // exception.
                Pair<Integer, Long> pairs = new Pair<>(100, 100L);
                downloadTask.doProgress(pairs);
            } catch (IOException e) {
            e.printStackTrace();
            Log.d(logTag,"Failed to save the file!");
            downloadTask.progressDialog.cancel();
            // A Toast needs a Looper thread, so the message is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            // Both streams are closed whether or not the copy succeeded. An IOException thrown by
            // close() falls through to the outer catch.
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
        } catch (IOException e) {
            // The inner catch takes copy errors, so only the close() calls in the finally block
            // can throw into here. The handling is the same: cancel the progress dialog and post a
            // failure toast on the main looper.
            e.printStackTrace();
            downloadTask.progressDialog.cancel();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_LONG).show();
                }
            });

        }
    }


    /**
     * Fields on the main layout showing the chosen channel label, start text and end text. The
     * download button builds its file name from these three.
     */
    private TextView catchupChannelText,catchupStartText,catchupEndText;

    /**
     * channelNumber is a dialog row, which is also the index used for channelsStreams when playing
     * or downloading.
     */
    private void setChannelTitle(int channelNumber){
        catchupChannelText.setText(ChannelsList[channelNumber]);
        selectedChannelNumber=channelNumber;
    }


    /**
     * Fills the shared picker with the construction-time day, month, year, hour and minute, sets
     * maxDay for that month, then wires every arrow button. Day, month, hour and minute wrap
     * around, while the year stays between last year and 2200. It must run after onCreate has
     * looked up the picker views. Because the view is reused, values stay as the user left them
     * between the start and end dialogs.
     */
    private void setUpDateTimeDialog() {
        dayText.setText(currentDay);
        monthText.setText(currentMonth);
        yearText.setText(currentYear);

        hourText.setText(currentHour);
        minuteText.setText(currentMinute);

        // 31 days for months 1, 3, 5, 7, 8, 10 and 12. February gets 29 when the year shown is
        // divisible by 4 and 28 otherwise. Every other month gets 30.
        if (Arrays.asList(1, 3, 5, 7, 8, 10, 12).contains(Integer.parseInt(currentMonth))) {
            maxDay = 31;
        } else if (Integer.parseInt(currentMonth) == 2) {
            if (Integer.parseInt(yearText.getText().toString()) % 4 == 0) {
                maxDay = 29;
            } else {
                maxDay = 28;
            }
        } else maxDay = 30;


        dayUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the field of the same name. From maxDay it wraps to 01; with
                // maxDay 30, a press at 30 shows 01.
                int currentDay = Integer.parseInt(dayText.getText().toString());
                if (currentDay < maxDay) {
                    currentDay += 1;
                    dayText.setText(String.format("%02d", currentDay));
                } else {
                    dayText.setText(String.format("%02d", 1));
                }
            }
        });

        dayDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing down at 01 wraps to the current maxDay, for example to 28 in February
                // of a year not divisible by 4.
                if (Integer.parseInt(dayText.getText().toString()) > 1) {
                    dayText.setText(String.format("%02d", Integer.parseInt(dayText.getText().toString()) - 1));
                } else
                    dayText.setText(String.format("%02d", maxDay));

            }
        });

        monthUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The month wraps between 12 and 01, and maxDay is recomputed for the new month. A
                // day beyond it is clamped. Example: day 31 in month 01, press up: the month
                // becomes 02, maxDay becomes 28 or 29, and the day is cut to that.
                int month = Integer.parseInt(monthText.getText().toString());
                if (month < 12) {
                    month += 1;
                } else month = 1;
                if (Arrays.asList(1, 3, 5, 7, 8, 10, 12).contains(month)) {
                    maxDay = 31;
                } else if (month == 2) {
                    if (Integer.parseInt(yearText.getText().toString()) % 4 == 0) {
                        maxDay = 29;
                    } else {
                        maxDay = 28;
                    }
                } else maxDay = 30;

                // Clamped before the month text changes, so the shown day always fits the shown
                // month.
                if (Integer.parseInt(dayText.getText().toString()) > maxDay)
                    dayText.setText(String.format("%02d", maxDay));
                monthText.setText(String.format("%02d", month));
            }
        });

        monthDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as month up but in the other direction. Going down from 01 gives 12 (31
                // days), and from 03 gives 02, where the day may be clamped.
                int month = Integer.parseInt(monthText.getText().toString());
                if (month > 1) {
                    month -= 1;
                } else month = 12;
                if (Arrays.asList(1, 3, 5, 7, 8, 10, 12).contains(month)) {
                    maxDay = 31;
                } else if (month == 2) {
                    if (Integer.parseInt(yearText.getText().toString()) % 4 == 0) {
                        maxDay = 29;
                    } else {
                        maxDay = 28;
                    }
                } else maxDay = 30;
                if (Integer.parseInt(dayText.getText().toString()) > maxDay)
                    dayText.setText(String.format("%02d", maxDay));
                monthText.setText(String.format("%02d", month));
            }
        });


        yearUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 2200: a press at 2199 gives 2200, and a press at 2200 does nothing.
                // Only February depends on the year, so only then are maxDay and the day
                // rechecked.
                int year = Integer.parseInt(yearText.getText().toString());
                if (year < 2200) {
                    year += 1;

                    if (Integer.parseInt(monthText.getText().toString()) == 2) {
                        if (year % 4 == 0) {
                            maxDay = 29;
                        } else {
                            maxDay = 28;
                        }
                        if (Integer.parseInt(dayText.getText().toString()) > maxDay)
                            dayText.setText(String.format("%02d", maxDay));
                    }
                    // "%02d" leaves a four-digit year unchanged.
                    yearText.setText(String.format("%02d", year));
                }
            }
        });

        yearDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = Integer.parseInt(yearText.getText().toString());
                // A press is allowed only while the year is above currentYear - 1, so last year is
                // the lowest reachable: from the current year one press goes back, and a second
                // does nothing.
                if (year > Integer.parseInt(currentYear) - 1) {
                    year -= 1;

                    if (Integer.parseInt(monthText.getText().toString()) == 2) {
                        if (year % 4 == 0) {
                            maxDay = 29;
                        } else {
                            maxDay = 28;
                        }
                    if (Integer.parseInt(dayText.getText().toString()) > maxDay)
                    dayText.setText(String.format("%02d", maxDay));
                }
                yearText.setText(String.format("%02d", year));
                }
            }
        });

        // Steps the hour up by one, wrapping 23 to 00. While hourUpBtnLongClicked stays true it
        // posts itself again after 100 ms, so holding the button repeats the step about ten times
        // a second.
        final Runnable hourUpRunnable=new Runnable() {
            @Override
            public void run() {
                int hour=Integer.parseInt(hourText.getText().toString());
                if(hour<23) {
                    hourText.setText(String.format("%02d",hour+1));
                }
                else hourText.setText(String.format("%02d",0));
                // A Handler created here binds to the main thread's looper, so repeats run on the
                // same thread that clears the flag.
                if(hourUpBtnLongClicked) new Handler().postDelayed(this,100);
            }
        };

        // Mirror of hourUpRunnable: steps down, wraps 00 to 23, and repeats while
        // hourDownBtnLongClicked is set.
        final Runnable hourDownRunnable=new Runnable() {
            @Override
            public void run() {
                int hour=Integer.parseInt(hourText.getText().toString());
                if(hour>0){
                    hourText.setText(String.format("%02d",hour-1));
                }
                else hourText.setText(String.format("%02d",23));
                if(hourDownBtnLongClicked) new Handler().postDelayed(this,100);
            }
        };

        // A plain click runs one step directly; the flag is false, so nothing is reposted.
        hourUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              hourUpRunnable.run();
            }
        });

        hourDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hourDownRunnable.run();
            }
        });

        // A long press sets the flag and starts the repeat loop. Returning false leaves the event
        // unconsumed.
        hourUpBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hourUpBtnLongClicked=true;
                new Handler().post(hourUpRunnable);
                return false;
            }
        });

        // Lifting or cancelling the touch clears the flag, so the repeat stops at its next tick.
        // Returning false keeps normal click and long-click handling.
        hourUpBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                    if(hourUpBtnLongClicked)   hourUpBtnLongClicked=false;
                }
                return false;
            }
        });

        // Releasing any key also clears the flag, which stops the repeat when the long press came
        // from a held key rather than a touch.
        hourUpBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_UP){
                    hourUpBtnLongClicked=false;
                }
                return false;
            }
        });

        hourDownBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hourDownBtnLongClicked=true;
                new Handler().post(hourDownRunnable);
                return false;
            }
        });

        hourDownBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                    if(hourDownBtnLongClicked)   hourDownBtnLongClicked=false;
                }
                return false;
            }
        });

        hourDownBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_UP){
                    hourDownBtnLongClicked=false;
                }
                return false;
            }
        });


        // Same pattern as the hour runnables, but for minutes: up wraps 59 to 00, and the repeat
        // goes on while minuteUpBtnLongClicked holds.
        final Runnable minuteUpRunnable=new Runnable() {
            @Override
            public void run() {
                int minute=Integer.parseInt(minuteText.getText().toString());
                if(minute<59) {
                    minuteText.setText(String.format("%02d",minute+1));
                }
                else minuteText.setText(String.format("%02d",0));
                if(minuteUpBtnLongClicked) new Handler().postDelayed(this,100);
            }
        };

        // Steps the minute down, wrapping 00 to 59, and repeats every 100 ms while
        // minuteDownBtnLongClicked holds.
        final Runnable minuteDownRunnable=new Runnable() {
            @Override
            public void run() {
                int minute=Integer.parseInt(minuteText.getText().toString());
                if(minute>0){
                    minuteText.setText(String.format("%02d",minute-1));
                }
                else minuteText.setText(String.format("%02d",59));
                if(minuteDownBtnLongClicked) new Handler().postDelayed(this,100);
            }
        };

        minuteUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minuteUpRunnable.run();
            }
        });

        minuteDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minuteDownRunnable.run();
            }
        });

        // Same press-and-hold wiring as the hour buttons, driving the minute runnables.
        minuteUpBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                minuteUpBtnLongClicked=true;
                new Handler().post(minuteUpRunnable);
                return false;
            }
        });

        minuteUpBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                 if(minuteUpBtnLongClicked)   minuteUpBtnLongClicked=false;
                }
                return false;
            }
        });

        minuteUpBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_UP){
                  minuteUpBtnLongClicked=false;
                }
                return false;
            }
        });

        minuteDownBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                minuteDownBtnLongClicked=true;
                new Handler().post(minuteDownRunnable);
                return false;
            }
        });

        minuteDownBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                    if(minuteDownBtnLongClicked)   minuteDownBtnLongClicked=false;
                }
                return false;
            }
        });

        minuteDownBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_UP){
                    minuteDownBtnLongClicked=false;
                }
                return false;
            }
        });

    }
    /**
     * Auto-repeat switches for the four hour and minute buttons. Long-click listeners set them;
     * touch-up, touch-cancel and key-up clear them. All of these run on the main thread.
     */
    private boolean hourUpBtnLongClicked,hourDownBtnLongClicked,minuteUpBtnLongClicked,minuteDownBtnLongClicked;

    /**
     * Fetches the catch-up channel list as a JSON array on its own thread, with the account hash as
     * the "ac" query parameter, then builds the channel arrays and dialog on the main thread. A
     * failed request or JSON shows a dialog that cannot be dismissed, offering Retry (which calls
     * this again) or Back.
     */
    public void getCatchUpChannelsArray(final String urlString){
        // Created on the calling thread before the worker starts. The worker configures it only
        // after a failure, and it is shown on the main thread.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.catchupDialogTheme);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For base URL U and account A the request is U?ac=A.
                    URL liveChannelsURL=new URL(urlString+"?ac="+accountStored);
                    HttpURLConnection  connection;
                    connection = (HttpURLConnection) liveChannelsURL.openConnection();
                    connection.setRequestMethod("GET");
                    // Read timeout of 10 s and connect timeout of 15 s, in milliseconds.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    connection.setDoOutput(true);
                    connection.connect();
                    // The whole body is read line by line and joined with newlines. It must parse
                    // as a JSON array; anything else throws into the catch below.
                    BufferedReader reader=new BufferedReader(new InputStreamReader(liveChannelsURL.openStream()));
                    StringBuilder builder=new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                    reader.close();
                    String result=builder.toString();
                    channelsArray=new JSONArray(result); //Load and initialize json from result set
                    // UI work is handed to the main thread, where initCatchUpChannelsList builds
                    // the arrays and the dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initCatchUpChannelsList();
                        }
                    });
                }catch (Exception e) {
                    // Every exception ends up here, whether from the network, the stream or the
                    // JSON parse, and leads to the same retry-or-back dialog.
                    e.printStackTrace();
                    System.out.println("JSON TIMEOUT");
                    dialog.setCancelable(false);
                    dialog.setTitle(getResources().getString(R.string.notconnected));
                    dialog.setMessage(getResources().getString(R.string.failedtoconnectserver));
                    dialog.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Here dialog is the shown dialog, not the builder. Retry starts a new
                            // fetch thread for the same URL.
                            dialog.dismiss();
                            //retry
                            getCatchUpChannelsArray(urlString);
                        }
                    });
                    dialog.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            //go back
                            finish();
                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The user may have left while the request ran.
                            if (!isFinishing()) dialog.create().show();
                        }
                    });
                }
            }
        }).start();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup);
        mContentView=findViewById(R.id.catchup_main);
        hideSystemUi();

        DatabaseInitializer.updateCatchUpMenuADs(AppDatabase.getAppDatabase(this),this);

        prefs = getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);

        calendar=Calendar.getInstance();
        hour=calendar.get(Calendar.HOUR_OF_DAY);
        minute=calendar.get(Calendar.MINUTE);
        year=calendar.get(Calendar.YEAR);
        month=calendar.get(Calendar.MONTH);
        day=calendar.get(Calendar.DAY_OF_MONTH);

        // Adding 3 days and then -6 leaves the calendar 3 days in the past, so maxDate is now + 3
        // days and minDate is now - 3 days.
        calendar.add(Calendar.DATE, 3);
        maxDate=calendar.getTimeInMillis();

        calendar.add(Calendar.DATE, -6);
        minDate=calendar.getTimeInMillis();

        accountStored = prefs.getString("account_hash", "0");
        uid=prefs.getString("dev_uid",null);
        catchupChannelText=(TextView)findViewById(R.id.catchup_channelselectedtitle);

        catchupStartText=(TextView)findViewById(R.id.catchup_starttext);
        catchupEndText=(TextView)findViewById(R.id.catchup_endtext);

        // The channel list comes from getcatchupchannels.php under PlayerActivity's client API
        // base URL.
        getCatchUpChannelsArray(PlayerActivity.clientapiURL+"getcatchupchannels.php");

        new Handler().post(new Runnable() {
            @Override
            public void run() { }
        });

        catchupChannelsListButton=(Button)findViewById(R.id.catchupChannelsListButton);

        catchupChannelsListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the channel list has loaded, because the dialog is built only
                // then.
                if (CatchUpChannelsListDialog != null) CatchUpChannelsListDialog.show();
                hideSystemUi();
            }
        });
        // Inflated once, with mContentView supplying layout parameters but without attaching it.
        // The start and end dialogs reuse this one view, so the picker keeps its last values.
        dialogView = this.getLayoutInflater().inflate(R.layout.catchup_dialoglayout, (ViewGroup)mContentView, false);
        // Add our custom view to the dialog
        catchupStartButton=(Button)findViewById(R.id.catchupStartButton);
        // Shows the picker with a "select start" title. OK turns the picked values into
        // startString, shows that text, and parses it into start as epoch seconds.
        catchupStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(CatchUpActivity.this,R.style.catchupDialogTheme);
                dialog.setView(dialogView);
                dialog.setTitle(getResources().getString(R.string.selectstart));
                dialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Day 05, month 03, year YYYY and time 14:30 produce "05/03/YYYY - 14:30".
                        startString=dayText.getText()+"/"+monthText.getText()+"/"+yearText.getText()+" - "+hourText.getText()+":"+minuteText.getText();
                        catchupStartText.setText(startString);
                        try {
                            // No locale or time zone is given, so the picked time is read in the
                            // device's default time zone. Milliseconds / 1000 gives epoch seconds.
                            // If parsing fails, start keeps its old value.
                            SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyyy - HH:mm");
                            Date date=dateFormat.parse(startString);
                            start=date.getTime()/1000L;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });

                dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The absolute layout of my custom view has already an parent for some reason, remove it
                ViewGroup parentViewGroup = (ViewGroup)dialogView.getParent();
                // The shared view still belongs to the previous dialog's window. Detaching it here
                // lets the new dialog take it; adding a view that already has a parent throws
                // IllegalStateException.
                if (null != parentViewGroup) parentViewGroup.removeView(dialogView);
                dialog.create().show();
            }
        });

        catchupEndButton=(Button)findViewById(R.id.catchupEndButton);
        // Same flow as the start button, but writes endString and end, then moves focus to the
        // play button.
        catchupEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(CatchUpActivity.this,R.style.catchupDialogTheme);
                dialog.setView(dialogView);
                dialog.setTitle(getResources().getString(R.string.selectend));
                dialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endString=dayText.getText()+"/"+monthText.getText()+"/"+yearText.getText()+" - "+hourText.getText()+":"+minuteText.getText();
                        catchupEndText.setText(endString);
                        try {
                            SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyyy - HH:mm");
                            Date date=dateFormat.parse(endString);
                            end=date.getTime()/1000L;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        //Move focus to the start button
                        fab.requestFocus();
                    }
                });

                dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The absolute layout of my custom view has already an parent for some reason, remove it
                ViewGroup parentViewGroup = (ViewGroup)dialogView.getParent();
                if (null != parentViewGroup) parentViewGroup.removeView(dialogView);
                dialog.create().show();
            }
        });

        fab=(Button)findViewById(R.id.fab);
        // Checks in this order: the end time is not in the future, the start is no more than
        // 604800 s (7 × 86400) ago, the span is positive, and the channel list has loaded.
        // Example: now N, start N-3600, end N-600 gives duration 3000, which passes, and the URL
        // base + "archive-<N-3600>-3000.m3u8" goes to the player.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local shadows the unixTime field.
                long unixTime=new Date().getTime()/1000L;
                duration=((end-start));
                // start + duration is simply end, so this rejects an end later than now.
                if((start+duration)>unixTime)
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.youcannotwatchinfuture), Toast.LENGTH_LONG).show();
                else if (start<(unixTime-604800))
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.youcanwatch7daysonly), Toast.LENGTH_LONG).show();
                else if(duration<=0) Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongstartend), Toast.LENGTH_LONG).show();
                else if(channelsStreams!=null){
                    Log.d("CatchUP","Start "+start+" , duration "+duration);
                    startActivity(new Intent(CatchUpActivity.this,CatchUpPlayerActivity.class).putExtra("stream",channelsStreams[selectedChannelNumber]+"archive-"+start+"-"+duration+".m3u8"));
                }
            }
        });

        fabdown=(Button)findViewById(R.id.fabdown);
        fabdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Download needs only a loaded channel list; it does not run the time checks used
                // by the play button.
                if(channelsStreams==null) return;
                duration=((end-start));
                String fileRootUrl = channelsStreams[selectedChannelNumber];
                // Requested relative to the channel's archive base, for example
                // "archive-1000-3000.mp4?ignore_gaps=true" for start 1000 and end 4000.
                String fileURL = "archive-" + start + "-" + duration + ".mp4?ignore_gaps=true";

                // Every non-word character in the three on-screen texts becomes "_". Label "5
                // News" becomes "5_____News", and "05/03/YYYY - 14:30" becomes
                // "05_03_YYYY___14_30". The literal " - " between start and end keeps its spaces,
                // and ".mp4" is appended.
                String fileName=catchupChannelText.getText().toString().replaceAll("[\\W]","_")+"-CatchUP-"+catchupStartText.getText().toString().replaceAll("[\\W]","_")+" - "+catchupEndText.getText().toString().replaceAll("[\\W]","_")+".mp4";
                try {
                    // Only exceptions thrown while building the request are caught here. Network
                    // errors arrive later through onFailure.
                    downloadFile(fileRootUrl, fileURL, fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
        });

        // Two shared backgrounds: white with a black 1 px border for the focused view, and
        // 0xFF191919 fill and border for the rest. The focus listener below swaps between them.
        final GradientDrawable boxFocused = new GradientDrawable();
        boxFocused.setColor(Color.WHITE);
        boxFocused.setCornerRadius(5f);
        boxFocused.setStroke(1, Color.BLACK);

        final GradientDrawable boxUnfocused = new GradientDrawable();
        boxUnfocused.setColor(0xFF191919);
        boxUnfocused.setCornerRadius(5f);
        boxUnfocused.setStroke(1, 0xFF191919);

        final Button back=(Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One listener for every navigable button on the screen and in the picker, so the focused
        // control is always the white one.
        View.OnFocusChangeListener focusListener=new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    v.setBackground(boxFocused);
                else
                    v.setBackground(boxUnfocused);
            }
        };

        back.setOnFocusChangeListener(focusListener);
        fab.setOnFocusChangeListener(focusListener);
        fabdown.setOnFocusChangeListener(focusListener);

        catchupChannelsListButton.setOnFocusChangeListener(focusListener);
        catchupStartButton.setOnFocusChangeListener(focusListener);
        catchupEndButton.setOnFocusChangeListener(focusListener);

        //DateTimePicker elements
        dayText=(TextView)dialogView.findViewById(R.id.day);
        // The picker buttons and texts are looked up in dialogView rather than the activity
        // layout, because the view is not attached to the layout.
        dayUpBtn=(Button)dialogView.findViewById(R.id.dayUp);
        dayDownBtn=(Button)dialogView.findViewById(R.id.dayDown);

        monthText=(TextView)dialogView.findViewById(R.id.month);
        monthUpBtn=(Button)dialogView.findViewById(R.id.monthUp);
        monthDownBtn=(Button)dialogView.findViewById(R.id.monthDown);

        yearText=(TextView)dialogView.findViewById(R.id.year);
        yearUpBtn=(Button)dialogView.findViewById(R.id.yearUp);
        yearDownBtn=(Button)dialogView.findViewById(R.id.yearDown);

        hourText=(TextView)dialogView.findViewById(R.id.hour);
        hourUpBtn=(Button)dialogView.findViewById(R.id.hourUp);
        hourDownBtn=(Button)dialogView.findViewById(R.id.hourDown);

        minuteText=(TextView)dialogView.findViewById(R.id.minute);
        minuteUpBtn=(Button)dialogView.findViewById(R.id.minuteUp);
        minuteDownBtn=(Button)dialogView.findViewById(R.id.minuteDown);

        dayUpBtn.setOnFocusChangeListener(focusListener);
        dayDownBtn.setOnFocusChangeListener(focusListener);
        monthUpBtn.setOnFocusChangeListener(focusListener);
        monthDownBtn.setOnFocusChangeListener(focusListener);
        yearUpBtn.setOnFocusChangeListener(focusListener);
        yearDownBtn.setOnFocusChangeListener(focusListener);
        hourUpBtn.setOnFocusChangeListener(focusListener);
        hourDownBtn.setOnFocusChangeListener(focusListener);
        minuteUpBtn.setOnFocusChangeListener(focusListener);
        minuteDownBtn.setOnFocusChangeListener(focusListener);

        // This call must come after the lookups above, since it reads and wires those views.
        setUpDateTimeDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
    }
}
