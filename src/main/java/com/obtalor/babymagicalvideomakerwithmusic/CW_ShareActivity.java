/*
 * Plays back a finished video and lets the user share or delete it. initVideoView starts playback
 * once the player is prepared and restarts it on completion. seekrunnable reposts itself every 50
 * ms on the shared handler while the video plays, keeping the seek bar and elapsed label in step;
 * each pause path removes it. Sharing sends the file through an ACTION_SEND chooser. Deleting asks
 * for confirmation, removes the file, notifies the media scanner and returns to
 * CW_View_ImageActivity. A full wake lock is held from onResume to onPause alongside the
 * keep-screen-on flag. Static helpers build timestamped paths under external storage.
 */
package com.obtalor.babymagicalvideomakerwithmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CW_ShareActivity extends Activity {

	ImageView play_pause1, delete_ll_share, back_ll_share, share_ll_share, img_btn_yes, img_btn_no, ivBtnPreview_share;

	TextView maintext;
	Handler handler = new Handler();
	ProgressDialog pd = null;


	PowerManager pm1;
	PowerManager.WakeLock wl;

	SeekBar seekVideo_share;
	TextView tvSeekLeft, tvSeekRight;

	/**
	 * Set to false by the error listener and back to true when playback is prepared or completes.
	 */
	boolean isVgood = true;
	/**
	 * pos keeps the "position" extra as a String.
	 */
	String path, videoPath, pos;
	Bitmap saveBitmap;

	WindowManager wm;
	Display display;
	/**
	 * duration is in milliseconds and also serves as the seek bar maximum, so seek bar progress is
	 * in milliseconds too.
	 */
	int width, height, duration = 0;
	DisplayMetrics metrics;
	VideoView videoView_share;
	File f;
	ProgressDialog progressDialog;
	LinearLayout maindailog;

	private boolean isPause = false;


	@Override
	protected void onPause() {
		isPause = true;
		// Releases only a held lock, because releasing a lock that is not held throws.
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		super.onPause();
	}


	@Override
	protected void onResume() {

		super.onResume();
		isPause = false;
		// Acquired without a timeout; onPause releases it. wl is created in onCreate, which runs
		// before onResume.
		wl.acquire();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cw_activty_share);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		back_ll_share = findViewById(R.id.back_ll_share);

		delete_ll_share = findViewById(R.id.delete_ll_share);
		share_ll_share = findViewById(R.id.share_ll_share);
		ivBtnPreview_share = findViewById(R.id.ivBtnPreview_share);
		pm1 = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wl = pm1.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"DoNjfdhotDimScreen");

		delete_ll_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				open(arg0);

			}
		});

		back_ll_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				CW_ShareActivity.this.onBackPressed();
			}
		});

		videoView_share = findViewById(R.id.videoView_share);
		seekVideo_share = findViewById(R.id.seekVideo_share);
		play_pause1 = findViewById(R.id.play_pause1_share);
		tvSeekLeft = findViewById(R.id.tvSeekLeft_share);
		tvSeekRight = findViewById(R.id.tvSeekRight_share);

		metrics = getResources().getDisplayMetrics();
		height = metrics.heightPixels;
		width = metrics.widthPixels;

		// Must run after the findViewById calls above, since it sets layout params on those views.
		popuplayout();
		// "filepath" must be present; a null path would make new File throw.
		videoPath = getIntent().getExtras().getString("filepath");
		pos = getIntent().getExtras().getString("position");
		f = new File(videoPath);

		initVideoView();

		seekVideo_share
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// setProgress from seekrunnable also fires this callback with fromUser
						// false; the check keeps those updates from seeking the player to where it
						// already is.
						if (fromUser) {
							videoView_share.seekTo(progress);
							try {
								tvSeekLeft.setText(formatTimeUnit(progress));
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
				});

		// Pausing removes any pending seekrunnable; starting posts it again after 50 ms. Both
		// button icons are updated so they stay in step.
		ivBtnPreview_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (videoView_share != null) {
					if (videoView_share.isPlaying()) {
						videoView_share.pause();
						ivBtnPreview_share
								.setImageResource(R.drawable.paly_share);
						play_pause1.setImageResource(R.drawable.pay_bet);
						handler.removeCallbacks(seekrunnable);
					} else {
						videoView_share.start();
						ivBtnPreview_share
								.setImageResource(R.drawable.pause_share);
						play_pause1.setImageResource(R.drawable.pause_bet);
						handler.postDelayed(seekrunnable, 50);
					}
				}
			}
		});
		// Same toggle as the preview button.
		play_pause1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (videoView_share != null) {
					if (videoView_share.isPlaying()) {
						videoView_share.pause();
						ivBtnPreview_share
								.setImageResource(R.drawable.paly_share);
						play_pause1.setImageResource(R.drawable.pay_bet);
						handler.removeCallbacks(seekrunnable);
					} else {
						videoView_share.start();
						ivBtnPreview_share
								.setImageResource(R.drawable.pause_share);
						play_pause1.setImageResource(R.drawable.pause_bet);
						handler.postDelayed(seekrunnable, 50);
					}
				}
			}
		});

		share_ll_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Playback is paused before the chooser opens, with icons and the seek loop reset
				// as in the toggle.
				if (videoView_share.isPlaying()) {
					videoView_share.pause();
					ivBtnPreview_share
							.setImageResource(R.drawable.paly_share);
					play_pause1.setImageResource(R.drawable.pay_bet);
					handler.removeCallbacks(seekrunnable);

				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				if (f.exists()) {
					Log.e("Share Video FIle", "Exists");

					Uri videoUri;
					// From API 23 a content URI from FileProvider is used. A provider with this
					// authority must be declared, or getUriForFile throws.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						videoUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", f);
					} else {
						videoUri = Uri.fromFile(f);
					}


					sharingIntent.setType("video/mp4");
					sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);

					startActivity(Intent.createChooser(sharingIntent,
							"Share video using"));
				} else {
					Toast.makeText(CW_ShareActivity.this, "File Does Not Exist!!", Toast.LENGTH_SHORT)
							.show();
				}

			}

		});
	}


	/**
	 * Pauses playback, then shows a title-less dialog with a transparent decor background; yes
	 * deletes the video, no only dismisses.
	 */
	public void open(View v) {

		if (videoView_share.isPlaying()) {
			videoView_share.pause();
			ivBtnPreview_share.setImageResource(R.drawable.paly_share);
			play_pause1.setImageResource(R.drawable.pay_bet);
			handler.removeCallbacks(seekrunnable);
		}

		final Dialog d_delete = new Dialog(CW_ShareActivity.this);
		d_delete.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d_delete.getWindow().getDecorView()
				.setBackgroundColor(Color.TRANSPARENT);
		d_delete.setContentView(R.layout.cw_dialog_delete);

		maintext = d_delete.findViewById(R.id.maintext);
		img_btn_yes = d_delete.findViewById(R.id.img_btn_yes);
		img_btn_no = d_delete.findViewById(R.id.img_btn_no);
		maindailog = d_delete.findViewById(R.id.maindailog);

		// Reads the dialog's views, so the fields above must be assigned first.
		popuplayout_dialog();
		maintext.setText(getResources().getString(
				R.string.delete_msg));
		img_btn_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// deleteVideo also finishes this activity.
				deleteVideo();
				d_delete.dismiss();
			}
		});
		img_btn_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				d_delete.dismiss();

			}
		});

		d_delete.show();
	}

	// Updates the seek bar and elapsed time while the video plays
	Runnable seekrunnable = new Runnable() {
		@Override
		public void run() {

			// The runnable reposts itself only while the video plays, so the loop ends on its own
			// once paused or stopped; 50 ms gives about twenty updates a second.
			if (videoView_share != null && videoView_share.isPlaying()) {
				int lPosition = videoView_share.getCurrentPosition();

				seekVideo_share.setProgress(lPosition);
				try {
					tvSeekLeft.setText(formatTimeUnit(lPosition));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				handler.postDelayed(seekrunnable, 50);
			}
		}

	};

	/**
	 * Binds the path, gives the player the full screen size, and installs the prepared, error and
	 * completion listeners.
	 */
	void initVideoView() {

		videoView_share.setVideoPath(videoPath);
		videoView_share.setLayoutParams(new RelativeLayout.LayoutParams(width,
				height));
		videoView_share.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView_share.seekTo(videoView_share.getCurrentPosition());
				ivBtnPreview_share.setImageResource(R.drawable.pause_share);
				play_pause1.setImageResource(R.drawable.pause_bet);
				// Playback starts as soon as it is prepared, so the icons are switched to their
				// pause images first.
				videoView_share.start();
				seekVideo_share.setProgress(0);
				tvSeekLeft.setText("00:00");
				duration = mp.getDuration();
				// Setting the maximum to the duration makes a seek bar progress value a
				// millisecond position that seekTo can take directly.
				seekVideo_share.setMax(duration);
				try {
					tvSeekRight.setText(formatTimeUnit(duration));
				} catch (Exception e) {

				}
				handler.postDelayed(seekrunnable, 50);
				isVgood = true;
			}
		});

		// Returning true marks the error as handled, so VideoView shows no error dialog of its own
		// and the completion listener is not called.
		videoView_share.setOnErrorListener(new OnErrorListener() {

			@SuppressWarnings("null")
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				isVgood = false;
				Toast.makeText(getApplicationContext(),
						"Video Player Supporting issue.", Toast.LENGTH_SHORT)
						.show();
				try {
					handler.removeCallbacks(seekrunnable);
				} catch (Exception e) {

				}

				return true;
			}
		});

		videoView_share.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Restarts the video from the beginning, so playback loops, and resets the seek
				// bar and labels as in onPrepared.
				ivBtnPreview_share.setImageResource(R.drawable.pause_share);
				play_pause1.setImageResource(R.drawable.pause_bet);
				videoView_share.start();
				seekVideo_share.setProgress(0);
				tvSeekLeft.setText("00:00");
				duration = mp.getDuration();
				seekVideo_share.setMax(duration);
				try {
					tvSeekRight.setText(formatTimeUnit(duration));
				} catch (Exception e) {

				}
				handler.postDelayed(seekrunnable, 50);
				isVgood = true;

			}
		});

	}

	/**
	 * Prints whole minutes and the seconds left over. 125000 ms gives 2 minutes and 125 - 120 = 5
	 * seconds, so "02:05". Over 99 minutes the field widens: 6000000 ms gives "100:00".
	 */
	@SuppressLint("NewApi")
	public static String formatTimeUnit(long millis) throws ParseException {

		return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
				TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The result of delete is ignored. From KitKat a scan request for the deleted path lets the
	 * media store drop it; older versions broadcast MEDIA_MOUNTED on the storage root to trigger a
	 * rescan. CLEAR_TOP removes any activities above an existing CW_View_ImageActivity in the
	 * task.
	 */
	void deleteVideo() {
		f.delete();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
		} else {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}

		Intent intent = new Intent(getApplicationContext(), CW_View_ImageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Builds <storage>/<folderName>/<yyyy-MM-dd-HH-mm-ss>.<extension>. A null folderName makes the
	 * path start with "null/".
	 */
	public static String getFullFileName(String folderName, String extension) {
		return new StringBuilder(getFolderPath(folderName) + "/")
				.append(getDateFileName())
				.toString() + "."
				+ extension;
	}

	/**
	 * Creates the folder and any missing parents; the mkdirs result is ignored.
	 */
	public static String getFolderPath(String folderName) {
		if (folderName == null) {
			return null;
		}
		File folder = new File(Environment.getExternalStorageDirectory(),
				folderName);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getAbsolutePath();
	}

	/**
	 * Names have one-second resolution, so two calls in the same second get the same name. If
	 * formatting throws, the hex hash of a random UUID is used instead.
	 */
	public static String getDateFileName() {
		try {
			return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
					.format(Calendar.getInstance().getTime());
		} catch (Exception e) {
			return Integer.toHexString(UUID.randomUUID().hashCode());
		}
	}

	/**
	 * Sizes are scaled from a 1080x1920 reference; on a 720x1280 screen the back, delete and share
	 * buttons become 46x46.
	 */
	void popuplayout() {

		// back_ll layout
		RelativeLayout.LayoutParams img_logolp = new RelativeLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels * 70 / 1080,
				getResources().getDisplayMetrics().heightPixels * 70 / 1920);
		img_logolp.addRule(RelativeLayout.CENTER_IN_PARENT);
		back_ll_share.setLayoutParams(img_logolp);

		// delete_ll layout
		RelativeLayout.LayoutParams img_logolp_delete = new RelativeLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels * 70 / 1080,
				getResources().getDisplayMetrics().heightPixels * 70 / 1920);
		img_logolp_delete.addRule(RelativeLayout.CENTER_IN_PARENT);
		delete_ll_share.setLayoutParams(img_logolp_delete);
		// Delete and share share one LayoutParams instance, so a later change to it affects both.
		share_ll_share.setLayoutParams(img_logolp_delete);

		// ivBtnPreview_share layout
		RelativeLayout.LayoutParams img_logolp_playvideo = new RelativeLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels * 85 / 1080,
				getResources().getDisplayMetrics().heightPixels * 85 / 1920);
		img_logolp_playvideo.addRule(RelativeLayout.CENTER_IN_PARENT);
		ivBtnPreview_share.setLayoutParams(img_logolp_playvideo);

		// play_pause1 layout
		RelativeLayout.LayoutParams img_pause_play = new RelativeLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels * 175 / 1080,
				getResources().getDisplayMetrics().heightPixels * 175 / 1920);
		img_pause_play.addRule(RelativeLayout.CENTER_IN_PARENT);
		play_pause1.setLayoutParams(img_pause_play);

	}

	/**
	 * On a 1080x1920 screen the dialog box is 800x700 and each button is 230x95. The 25-pixel text
	 * margins are not scaled, and both buttons share one params object.
	 */
	void popuplayout_dialog() {

		// img btn layout
		RelativeLayout.LayoutParams img_layout = new RelativeLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels * 230 / 1080,
				getResources().getDisplayMetrics().heightPixels * 95 / 1920);
		img_layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		img_btn_yes.setLayoutParams(img_layout);
		img_btn_no.setLayoutParams(img_layout);

		// title
		RelativeLayout.LayoutParams text_layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		text_layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		text_layout.setMargins(25, 0, 25, 0);
		maintext.setLayoutParams(text_layout);

		RelativeLayout.LayoutParams maindailog_layout = new RelativeLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels * 800 / 1080,
				getResources().getDisplayMetrics().heightPixels * 700 / 1920);
		maindailog_layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		maindailog.setLayoutParams(maindailog_layout);

	}

}
