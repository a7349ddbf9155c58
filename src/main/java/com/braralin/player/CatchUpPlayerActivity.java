/*
 * Plays a catch-up HLS stream full-screen with ExoPlayer and can overlay a moving identifier text
 * or show a message dialog on request. onCreate reads the stream address from the intent and
 * account values from shared preferences, then createDefaultTrackSelector builds the player, track
 * selector and media source and starts playback. Player callbacks switch the loading indicator,
 * close the screen when the stream ends, record which renderer carries audio, video and text, and
 * cap the video track by height. The static showFP and showNotfication act on a static context,
 * resources and text view set by onCreate or setFingerprintView, so they use whichever screen
 * registered last. System bars hide and show in two timed steps on one handler.
 */
package com.braralin.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.braralin.BuildConfig;
import com.braralin.PlayerActivity;
import com.braralin.R;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own player event listener, registered in createDefaultTrackSelector, and
 * most callbacks are left empty.
 */
public class CatchUpPlayerActivity extends AppCompatActivity implements ExoPlayer.EventListener,
		PlaybackControlView.VisibilityListener {

	/**
	 * Set from the intent's "stream" extra in onCreate; buildMediaSource plays it as HLS.
	 */
	Uri mp4VideoUri;
	private Uri subtitleUri=null;
	private boolean TRACKSET = false;
	private TextView messageView;
	private SharedPreferences prefs;
	private String uid;
	private String accountHash;
	boolean exitPending;

	/**
	 * These are static so showFP and showNotfication can run without an instance, which means
	 * every instance of this screen shares them.
	 */
	private static Handler showFpHandler = new Handler();
	private static Handler hideFpHandler = new Handler();
	private static Runnable fpRandomPosition;
	private static Runnable fpEnd;
	private static TextView fpTextView;
	private static Context mContext;
	private static Resources res;

	private DefaultTrackSelector trackSelector;
	private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

	private TrackSelectionHelper trackSelectionHelper;

	SimpleExoPlayer player;

	/**
	 * Whether to automatically play the video when the activity is started. This
	 * behavior could also be implemented by overriding {@link #onStart()}.
	 */
	private static final boolean shouldAutoPlay = true;

	/**
	 * Some older devices needs a small delay between UI widget updates and a
	 * change of the status and navigation bar.
	 */
	private static final int UI_ANIMATION_DELAY = 500;
	/**
	 * Carries the hide countdown and both delayed steps of hide and show, so each can cancel the
	 * others' pending runnables.
	 */
	private final Handler mHideHandler = new Handler();
	private View mContentView;
	private final Runnable mHidePart2Runnable = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {
			// Delayed removal of status and navigation bar

			// Note that some of these constants are new as of API 16 (Jelly
			// Bean)
			// and API 19 (KitKat). It is safe to use them, as they are inlined
			// at compile-time and do nothing on earlier devices.

			mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	};
	private final Runnable mShowPart2Runnable = new Runnable() {
		@Override
		public void run() {
			// Delayed display of UI elements
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
		}
	};
	private boolean mVisible;
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	// Select Audio and Subtitles variables
	private int videoIndex = 0;
	/**
	 * These renderer indexes keep their defaults of 0, 1 and 2 until the first STATE_READY
	 * replaces them with the renderers actually found.
	 */
	private int audioIndex = 1;
	private int subtitlesIndex = 2;
	private boolean newVideo = true;
	private int currentAR = 0;




	/**
	 * onCreate must set simpleExoPlayerView, mp4VideoUri, accountHash and uid before calling this,
	 * because all four are read here. Extension renderers are allowed alongside the built-in ones.
	 */
	@SuppressWarnings("deprecation")
	private void createDefaultTrackSelector() {
		final RenderersFactory renderersFactory = new DefaultRenderersFactory(this, null,
				DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
		trackSelector = new DefaultTrackSelector();
		trackSelectionHelper = new TrackSelectionHelper(trackSelector, null);

		// Uses 128 KiB allocation units and keeps between 300000 ms (5 min) and 600000 ms (10 min)
		// buffered. Playback starts, or resumes after a stall, once 5000 ms is buffered.
		DefaultLoadControl loadControl = new DefaultLoadControl(
				new DefaultAllocator(true, 131072), 300000,
				600000, 5000, 5000);

		player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);
		player.addListener(this);

		simpleExoPlayerView.setPlayer(player);
		simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
		// Because autoplay is true, playback begins by itself as soon as prepare has buffered
		// enough.
		player.setPlayWhenReady(shouldAutoPlay);

		// This string is the user agent of every HTTP request. For example, account hash "0" and
		// uid "u1" give "catchup/0/u1", and a missing dev_uid puts "null" in its place.
		DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory("catchup/" + accountHash + "/" + uid);
		MediaSource hlsmediaSource = buildMediaSource(dataSourceFactory);

		player.prepare(hlsmediaSource);
	}

	/**
	 * The catch-up archive is an HLS playlist; VodPlayerActivity builds the source of its stream type.
	 */
	MediaSource buildMediaSource(DataSource.Factory dataSourceFactory) {
		return new HlsMediaSource(mp4VideoUri, dataSourceFactory, null, null);
	}

	private SimpleExoPlayerView simpleExoPlayerView;

	private int userDefaultMaxResolution;


	/**
	 * Removing first means only the latest request's delay counts.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	/**
	 * The action bar goes at once and the status and navigation bars follow after
	 * UI_ANIMATION_DELAY. Cancelling mShowPart2Runnable keeps a pending show from bringing the
	 * action bar back.
	 */
	private void hide() {
		// Hide UI first
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		mVisible = false;

		// Schedule a runnable to remove the status and navigation bar after a
		// delay
		mHideHandler.removeCallbacks(mShowPart2Runnable);
		mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
	}

	/**
	 * Mirrors hide: the system bars come back at once and the action bar after 500 ms. Removing
	 * mHidePart2Runnable stops a pending hide from removing the bars again.
	 */
	@SuppressLint("InlinedApi")
	private void show() {
		// Show the system bar
		mContentView
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		mVisible = true;

		// Schedule a runnable to display UI elements after a delay
		mHideHandler.removeCallbacks(mHidePart2Runnable);
		mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
	}

	/**
	 * Only the first element of the array is read. An empty array throws JSONException to the
	 * caller, and so does a missing "type", before anything is shown.
	 */
	public static void showFP(final JSONArray smsObj, String userNick, String userOSID) throws UnsupportedEncodingException, JSONException {
		Random rand = new Random();
		// The handlers and the runnables are static. A new call cancels the pending start and end of
		// the previous cycle before building a new one, so two position loops do not stack.
		showFpHandler.removeCallbacks(fpRandomPosition);
		showFpHandler.removeCallbacks(fpEnd);
		// Plain types show the nick or device id as given. The hashed types show its Base64 form
		// with a leading "#". Any other type shows the fixed literal.
		if (smsObj.getJSONObject(0).getString("type").equals("accountplain")) {
			fpTextView.setText(userNick);
		} else if (smsObj.getJSONObject(0).getString("type").equals("accounthashed")) {
			// Base64 here has no padding or line breaks. For example, nick "ab" becomes "YWI", and
			// the view then shows "#YWI".
			String encoded = Base64.encodeToString(userNick.getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING);
			encoded = "#" + encoded;
			fpTextView.setText(encoded);
		} else if (smsObj.getJSONObject(0).getString("type").equals("macplain")) {
			fpTextView.setText(userOSID);
		} else if (smsObj.getJSONObject(0).getString("type").equals("machashed")) {
			String encoded = Base64.encodeToString(userOSID.getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING);
			encoded = "#" + encoded;
			fpTextView.setText(encoded);
		} else {
			fpTextView.setText("\u0024\u0024\u0024\u0024\u0024\u0024\u0024\u0024\u0024\u0024\u0024\u0024");
		}

		// All timings are in ms. Each value below overrides its default only when the key is
		// present, because a missing key throws JSONException, which is swallowed.
		int total_duration = 30000;
		int showtime = 4000;
		int hidetime = 1000;
		String color_fp = "#ffffff";
		String color_fp_bg =  "#ffff0000";
		try {
			total_duration = smsObj.getJSONObject(0).getInt("duration");
		} catch (JSONException e) {
		}
		try {
			showtime = smsObj.getJSONObject(0).getInt("showtime");
		} catch (JSONException e) {
		}
		try {
			hidetime = smsObj.getJSONObject(0).getInt("hidetime");
		} catch (JSONException e) {
		}
		try {
			color_fp = smsObj.getJSONObject(0).getString("color");
		} catch (JSONException e) {
		}
		try {
			color_fp_bg = smsObj.getJSONObject(0).getString("backgroundcolor");
		} catch (JSONException e) {
		}
		// parseColor throws on an unknown colour string. Catching it lets the overlay still run,
		// though if only the background colour fails, the text colour has already been changed.
		try {
			fpTextView.setTextColor(Color.parseColor(color_fp));
			fpTextView.setBackgroundColor(Color.parseColor(color_fp_bg));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The same params object is changed and set again on every cycle. The cast requires the
		// view's parent to be a RelativeLayout.
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fpTextView.getLayoutParams();

		final int finalShowtime = showtime;
		final int finalHidetime = hidetime;
		fpRandomPosition = new Runnable() {
			@Override public void run() {
				try {
					// Margins are in pixels: left from 1 to 1100, top from 1 to 650.
					layoutParams.leftMargin = rand.nextInt(1100) + 1;
					layoutParams.topMargin = rand.nextInt(650) + 1;
					fpTextView.setLayoutParams(layoutParams);
					fpTextView.setVisibility(View.VISIBLE);
					// The text becomes invisible showtime ms after each placement, leaving it
					// hidden for hidetime until the next one.
					hideFpHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							fpTextView.setVisibility(View.INVISIBLE);
						}
					}, finalShowtime);
				} catch (Exception e) {
				} finally {
					// The next placement is scheduled even if positioning threw. The period is
					// showtime + hidetime, so with the defaults it is 4000 + 1000 = 5000 ms.
					// Within 30000 ms that gives placements at 0, 5000, up to 25000.
					showFpHandler.postDelayed(this, finalShowtime + finalHidetime);
				}
			}
		};
		showFpHandler.post(fpRandomPosition);
		// fpEnd is stored as it is posted so the next showFP call can cancel it. When it runs
		// after total_duration, it hides the text and drops the pending placement, which ends the
		// loop.
		showFpHandler.postDelayed(fpEnd = new Runnable() {
			@Override
			public void run() {
				fpTextView.setVisibility(View.INVISIBLE);
				showFpHandler.removeCallbacks(fpRandomPosition);
			}
		}, total_duration);
	}

	/**
	 * Points showFP and showNotfication at another player screen's fingerprint view and context
	 * (the live and VOD players share them).
	 */
	public static void setFingerprintView(Context context, TextView textView) {
		// onCreate sets the same statics, so whichever of the two runs last decides where the
		// overlay and dialogs appear.
		mContext = context;
		res = context.getResources();
		fpTextView = textView;
	}

	/**
	 * Title and text come from the first array element. A missing key throws before the dialog is
	 * built. The dialog attaches to the static mContext, so it needs a registered screen that is
	 * still alive.
	 */
	public static void showNotfication(JSONArray notObj) throws JSONException {
		String title = notObj.getJSONObject(0).getString("title");
		String message = notObj.getJSONObject(0).getString("text");

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext, R.style.DialogTheme);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(res.getString(R.string.OK), new DialogInterface.OnClickListener () {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}


	/**
	 * True between onResume and onPause of any instance. It is static, so it is shared.
	 */
	public static boolean isVisible;


	private ProgressBar loadingView;




	private void toggle() {
		if (mVisible) {
			hide();
		} else {
			show();
		}
	}

	/**
	 * Exiting takes two back presses. The first press only arms exitPending and shows a toast. A
	 * second press within 2000 ms releases the player and finishes.
	 */
	@Override
	public void onBackPressed() {

		trackSelector.getCurrentMappedTrackInfo();
		if (exitPending) {
			if (player != null) {
				player.release();
			}
			player = null;
			finish();
			return;
		}
		exitPending = true;
		Toast.makeText(this, getResources().getString(R.string.clickbacktoexit), Toast.LENGTH_SHORT).show();
		// Disarms the pending exit 2000 ms after the first press, so a later press starts over.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				exitPending = false;
			}
		}, 2000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must be set before the findViewById calls below.
		setContentView(R.layout.activity_vod_player);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		mContext = this;
		res = getResources();
		loadingView = (ProgressBar) this.findViewById(R.id.loading_vod_bar);


		mVisible = true;
		mContentView = findViewById(R.id.content_exo_main);

		// Set up the user interaction to manually show or hide the system UI.
		mContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggle();
			}
		});
		Intent intent = getIntent();
		// The intent must carry a "stream" extra, which is the playlist address.
		mp4VideoUri =  Uri.parse(intent.getStringExtra("stream"));


		prefs = getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
		// A missing account hash falls back to "0". A missing device uid stays null and appears as
		// "null" in the user agent.
		accountHash = (prefs.getString("account_hash", "0"));
		uid = prefs.getString("dev_uid", null);


		// This is the height ceiling onTracksChanged uses. The default is 500 on the "mobile"
		// build flavour and 600 on the others, and a stored "userDefaultRes" overrides either.
		if ("mobile".equals(BuildConfig.FLAVOR)) {
			userDefaultMaxResolution = prefs.getInt("userDefaultRes", 500);
		} else {
			userDefaultMaxResolution = prefs.getInt("userDefaultRes", 600);
		}
		simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.SimpleExoPlayerView);
		messageView = (TextView) findViewById(R.id.message);
		// createDefaultTrackSelector runs after the view and the account values are set, because
		// it reads them.
		createDefaultTrackSelector();
		fpTextView = (TextView) findViewById(R.id.vodfptext);

		// Hide the system UI shortly after start
		delayedHide(100);
	}

	@Override
	protected void onDestroy() {
		// The player is released however the screen closes (the stream's end, Up, or a recreation).
		if (player != null) {
			player.release();
		}
		player = null;
		super.onDestroy();
	}

	/**
	 * Centre and Back first reveal the player controls, then the key goes on to default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				simpleExoPlayerView.showController();
				break;
			case KeyEvent.KEYCODE_BACK:
				simpleExoPlayerView.showController();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onLoadingChanged(boolean isLoading) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		int id = item.getItemId();
		// Up leaves for the parent screen; onDestroy then releases the player.
		if (id == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			retValue = true;
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	/**
	 * The player is paused but kept, so onResume continues from the same position.
	 */
	@Override
	public void onPause() {
		if (player != null) {
			player.setPlayWhenReady(false);
		}
		isVisible = false;
		super.onPause();
	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
	}

	/**
	 * ENDED closes the screen. READY hides the loading bar and system UI. BUFFERING shows the
	 * loading bar again.
	 */
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		if (playbackState == ExoPlayer.STATE_ENDED) {
			this.finish();
		}
		if (playbackState == ExoPlayer.STATE_READY){
			loadingView.setVisibility(View.INVISIBLE);
			hide();
			// Renderer types are mapped once per instance, on the first READY that has mapped
			// track info. A type with no track groups keeps its default index.
			if (newVideo) {
				MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
				if (mappedTrackInfo != null) {
					for (int i = 0; i < mappedTrackInfo.length; i++) {
						TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
						if (trackGroups.length != 0) {
							switch (player.getRendererType(i)) {
								case C.TRACK_TYPE_AUDIO:
									audioIndex = i;
									break;
								case C.TRACK_TYPE_VIDEO:
									videoIndex = i;
									break;
								case C.TRACK_TYPE_TEXT:
									subtitlesIndex = i;
									break;
							}
						}
					}
					newVideo = false;
				}
			}
		}
		if (playbackState == ExoPlayer.STATE_BUFFERING) {
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPositionDiscontinuity() {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		if (player != null) {
			player.setPlayWhenReady(true);
		}

		isVisible = true;
		super.onResume();
	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {
	}

	/**
	 * Each track change re-applies a fixed override on renderer 0, the first group, using the last
	 * track index in any group whose height is below the ceiling. Any failure, such as missing
	 * track info, is printed and playback continues unchanged.
	 */
	@Override
	public void onTracksChanged(TrackGroupArray tracks,
								TrackSelectionArray trackSelections) {
		try {
			TrackGroupArray trackGroupArray = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0);
			if (trackGroupArray.length != 0) {
				int videoTrackIndex = 0;
				for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {
					for (int trackIndex = 0; trackIndex < trackGroupArray.get(groupIndex).length; trackIndex++) {
						// For example, with heights 360, 480 and 720 and a ceiling of 500, tracks
						// 0 and 1 qualify, so index 1 is chosen. If none qualify, index 0 is kept.
						if (trackGroupArray.get(groupIndex).getFormat(trackIndex).height < userDefaultMaxResolution) {
							videoTrackIndex = trackIndex;
						}
					}
				}
				trackSelector.setSelectionOverride(0, trackGroupArray, new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), 0, videoTrackIndex));
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVisibilityChange(int visibility) {
	}

	/**
	 * Each dialog opens on the renderer index recorded in onPlayerStateChanged, and only once
	 * track info exists.
	 */
	public void showMultiAudioDialog(View view) {
		if (trackSelector.getCurrentMappedTrackInfo() != null) {
			trackSelectionHelper.showSelectionDialog(this, getResources().getString(R.string.audiotrack), trackSelector.getCurrentMappedTrackInfo(),
					audioIndex
			);
		}
	}

	public void showMultiSubsDialog(View view) {
		if (trackSelector.getCurrentMappedTrackInfo() != null) {
			trackSelectionHelper.showSelectionDialog(this, getResources().getString(R.string.subtitles), trackSelector.getCurrentMappedTrackInfo(),
					subtitlesIndex
			);
		}
	}

	public void showQualityDialog(View view) {
		if (trackSelector.getCurrentMappedTrackInfo() != null) {
			trackSelectionHelper.showSelectionDialog(this, getResources().getString(R.string.videoquality), trackSelector.getCurrentMappedTrackInfo(),
					videoIndex
			);
		}
	}

	/**
	 * Cycles the resize mode through 0 to 3: fit, fixed width, fixed height, fill. currentAR
	 * starts at 0 although the player starts in fill, so the first press gives fixed width (1),
	 * and the press after fill (3) wraps back to 0.
	 */
	public void switchAspectRatio(View view) {
		if (currentAR < 3) {
			currentAR++;
		} else {
			currentAR = 0;
		}
		simpleExoPlayerView.setResizeMode(currentAR);
		switch (currentAR) {
			case AspectRatioFrameLayout.RESIZE_MODE_FIT:
				messageView.setText(getResources().getString(R.string.ar_fit));
				break;
			case AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH:
				messageView.setText(getResources().getString(R.string.ar_fixedw));
				break;
			case AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT:
				messageView.setText(getResources().getString(R.string.ar_fixedh));
				break;
			case AspectRatioFrameLayout.RESIZE_MODE_FILL:
				messageView.setText(getResources().getString(R.string.ar_fill));
				break;
		}
		messageView.setVisibility(View.VISIBLE);
		// The mode label stays visible for 1000 ms from the last press.
		messageHandler.removeCallbacks(hideMessageRunnable);
		messageHandler.postDelayed(hideMessageRunnable, 1000);
	}
	/**
	 * Shared by switchAspectRatio to hide the mode label after its delay.
	 */
	Handler messageHandler = new Handler();
	Runnable hideMessageRunnable = new Runnable() {
		@Override
		public void run() {
			messageView.setVisibility(View.INVISIBLE);
		}
	};
}
