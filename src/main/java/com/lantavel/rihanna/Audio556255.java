/*
 * Shows a fixed set of audio tracks as a playlist and keeps a bound playback service, a bound
 * cache service and the on-screen controls in step. onCreate builds the list straight from
 * resource arrays, or asks a playlist manager service to load or expand it, and the result comes
 * back as a local broadcast. onStart binds both services and registers three receivers, and onStop
 * saves state, unbinds and unregisters them. When playback connects, the screen adopts the
 * service's matching playlist or hands over its own, then runs any pending auto-play. Shuffle and
 * repeat modes are kept in shared preferences and copied to both playlists.
 */
package com.lantavel.rihanna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio556255 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean enabled = true;
	/**
	 * One helper is shared by every instance of this screen. isParentReachable asks it, with the
	 * "material" key, whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentHelper sDefaultHelper = new AndromoActivity.ParentHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set to true when the framework asks for a non-configuration instance, and set back to false
	 * in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the resource arrays describe a list that the playlist manager must load or expand
	 * rather than one built here. It is kept across recreation, and it decides whether onStop
	 * saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts as soon as both the playback service and the playlist are
	 * ready. onServiceConnected and refreshAdapter read it only when autoPlayTrack is -1, and both
	 * clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index read from the "AutoPlayTrack" intent extra, or -1 for none. The first of
	 * onServiceConnected or refreshAdapter to see both a service and a playlist uses it and resets
	 * it to -1, so the track starts only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists
	 * and is kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set by showRefreshing when the refresh menu item does not exist yet, so that
	 * onCreateOptionsMenu can start the refresh animation once it builds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The refresh item of the current options menu, or null when the menu has not been built or
	 * has no refresh action.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The list this screen shows. It stays null until it is built or loaded. It may be replaced by
	 * the service's own playlist object or by a list from the playlist manager.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private int pendingPermissionRequest = -1; // used to request write-permission
	/**
	 * The track index waiting on a permission step. It is paired with pendingPermissionRequest,
	 * and both are -1 when nothing is waiting.
	 */
	private int pendingPermissionTrack = -1;


// UI

	private ImageButton playButton;
	/**
	 * These view fields are looked up lazily and null-checked everywhere. onStop clears the title
	 * and seek bar fields, so later calls look them up again.
	 */
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text written to the title view, kept even when the view is missing. It is saved with
	 * the instance state, and it is compared with the no_track string to decide whether a new
	 * now-playing text may overwrite it.
	 */
	private String statusText;
	/**
	 * The "on" colour tints the active controls and the "off" colour tints idle shuffle and repeat
	 * indicators. applyThemeColor recomputes both from the toolbar theme or the toolbar swatch.
	 */
	private int iconColorOn = 0xDFFFFFFF;
	private int iconColorOff = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Feature switches, all true here. They decide which context menu entries are added and
	 * whether their actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * A Handler built with no arguments uses the Looper of the thread that creates the activity,
	 * the main thread. Runnables posted to it therefore run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * One toast is reused by showToast, so each new message replaces the text of the previous one.
	 */
	private Toast toast = null;


// default dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is saved and restored so a recreated dialog
	 * reopens at the same place, and it is reset to 0 for newly fetched info.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown by the track-info dialog. fillTrackInfo writes them and the instance state
	 * restores them. An empty or null value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched while the progress dialog (id 3) is up. It is
	 * parcelled into the saved state, so a recreated screen knows a fetch was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True while the track-info dialog (id 2) is open. Its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The running fetch for track info, if any. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the stream uri whose page last failed to parse, so isNewHtml can skip downloading it
	 * again. It is volatile so a write from another thread is visible to the UI thread, and it is
	 * saved with the instance state.
	 */
	volatile String lastBadHtml;


// broadcast receivers

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered, from onStart until
	 * onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;


// service connections

	private AudioService audioService; // non-null if we are connected to the playback service
	private boolean bindRequested = false; // we called bindService(...)
	private boolean serviceBound = false; // we received an onConnected(...)
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service object. audioService may still be null
			// after this, so every use below checks it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			// If this screen's playlist is paused in the service, the blinking current-time
			// display starts again after a reconnect.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already plays an equivalent list, the screen adopts the
					// service's object. Screen and service then share one instance, and the
					// adapter is pointed at it too.
					if (playlist.matches(servicePlaylist))
					{
						// the playlist we are showing is already loaded in the service
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setResumeEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumeEnabled(false);
				}
				// An explicit auto-play index takes precedence over the generic pending flag. Both
				// are cleared, so refreshAdapter will not start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences, which win over the modes of
			// either playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared. audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

// cache service connections

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// The cache service is switched to the shared "audio_cache.dat" store first. It is
			// then given this screen's own cache file name through requestMergeAndDelete, and only
			// after that does the sync task read cache entries.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio556255_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this field in doInBackground,
			// so the field must be set before execute.
			cacheSyncTask.activity = Audio556255.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheApi is dropped together with the cache binding.
			cacheApi = null;
		}
	};


// cache service broadcast receivers

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


//play service broadcast receivers

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast from the playback service is dropped unless the service is playing this
		 * screen's playlist. This keeps another screen's playback from changing these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.lantavel.rihanna.broadcast.STATE_CHANGED".equals(action))
			{
				String newStateText = intent.getStringExtra("com.lantavel.rihanna.extra.STATE");
				// valueOf throws if the extra is missing or is not a PlaybackState constant name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateText);
				switch (newState)
				{
					case Preparing:
						// Preparing shows the pause button and resets the seek bar and time to
						// zero before the track's duration is known.
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						showSeekTimer();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// onStop clears seekBar, so a stop that arrives before updatePlaybackUi has
					// run again looks the bar up here.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)Audio556255.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showSeekTimer();
						// if we stopped due to an error, the trackTitleView was already set
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;

					// Playing runs a full UI refresh, which also sets the bar maximum, the total
					// time and the progress updater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showSeekTimer();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
						break;

					default:
						break;
				}

				// Rows draw their playing or paused indicators from the service state, so every
				// state change refreshes the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lantavel.rihanna.broadcast.POSITION_CHANGED".equals(action))
			{
				// update seek time
				if (seekBar != null)
				{
					// The same position, with a default of 0 when the extra is absent, moves the
					// bar and is formatted by TimeFormatter for the label.
					int seekPosition = intent.getIntExtra("com.lantavel.rihanna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// update title
				String newStatusText = intent.getStringExtra("com.lantavel.rihanna.extra.NOW_PLAYING_TEXT");
				// A null or empty now-playing text is shown as the no_track placeholder.
				if (newStatusText == null || newStatusText.length() == 0)
				{
					newStatusText = getString(R.string.no_track);
				}
				else
				{
					// A real text arriving while the service is stopped and a non-placeholder
					// title is shown is blanked instead. For example, after a stop with the title
					// "Song", a new text "Next" makes the title empty.
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						newStatusText = "";
					}
				}
				setTrackTitleText(newStatusText);
			}
			else if ("com.lantavel.rihanna.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to do
			}
			else if ("com.lantavel.rihanna.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title. A broadcast without a message changes nothing.
				String errorText = intent.getStringExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitleText(errorText);
				}
			}
		}
	}


// setRingtone service broadcast receiver

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


// playlist manager broadcast receiver

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A saved playlist was loaded by the manager and is now read from its static current
			// playlist.
			if ("com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the screen's playlist is replaced. It is false when there is no
				// service or the service holds a non-matching list, and true when the service has
				// no list or holds one matching the old playlist.
				boolean updateService = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				// The stored modes are read first and copied onto the loaded list, so the user's
				// shuffle and repeat choice outlives the reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio556255_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// relinkPlaylist tries to keep the service's current track position in the new
					// list before the adapter shows it.
					relinkPlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved again through the manager. The expand path instead
					// asks the manager itself to save after expanding.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio556255_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					relinkPlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The refresh indicator is stopped even when the manager produced no list.
				hideRefreshing();
			}
			else if ("com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant. valueOf throws on any other
				// name.
				String statusCode = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status)
					{
						// Save and load errors leave the screen as it is. Only an expansion error
						// stops the refresh indicator, because only expansion started it.
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	// blinks the current time while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// toggles the time view on every tick, starting with invisible because timeVisible
			// starts false.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	private boolean timeVisible = false;

	/**
	 * Rotation of the default display, recorded in onCreate. It stays -1 when no display is
	 * available.
	 */
	private int displayRotation = -1;
	int defaultNameRes = 0xFFFFFFFF;

	// playback progress, posted on the seek bar so it runs on the ui thread
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// The updater keeps itself going with postDelayed every 1000 ms, and only while the
			// service reports playing. It stops by itself on pause or stop, and updatePlaybackUi
			// starts it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means none is known, and the label then shows 0:00.
					int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// The pending request is cleared at once. The dialog swap is posted to the UI thread, so
		// callers on any thread can use this.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown. Info from a new fetch always opens scrolled to the top.
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * the track-info listeners (Audio556255_TrackInfoLoadListener, Audio556255_TrackInfoErrorRunnable) clear what is pending as showTrackInfo does.
	 */
	void clearTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * the fields are read into the views by onPrepareDialog(2) when showDialog(2) runs, so nothing
	 * is left to refresh here.
	 */
	void refreshTrackInfoViews()
	{
	}

	/**
	 * new track info opens at its top, as in showTrackInfo.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		// Metadata is compared by reference, so only the very instance returned by
		// TrackMetadata.empty() counts as "none". Anything else adds a stream title and listener
		// statistics.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0)
			{
				// For example, title "Song" with stream title "Live Set" becomes "Song", a blank
				// line, then "Live Set". An empty stream title leaves the plain title.
				trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// Five lines joined by the platform line separator: online or offline status, current
			// and unique listeners, peak listeners, maximum listeners and bitrate.
			shoutcast = getString(metadata.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + separator
				+ getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
				+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blank here, so onPrepareDialog hides those three
		// sections for fetched info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewHtml(String uri)
	{
		// A null uri counts as not new. So does the uri of the last page that failed, in which
		// case onPrepareDialog shows empty metadata instead of downloading again.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// False without a bound cache service or with a null or empty name. Otherwise it checks
		// for the file at the path the service builds for the name. The sync task calls this from
		// its background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private int iconColorOn(int defaultColor)
	{
		// The passed colour is used unless R.attr.toolbar_theme resolves to a theme, whose primary
		// text colour then wins.
		int color = defaultColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, theme));
		}
		return color;
	}

	private int iconColorOff(int defaultOnColor)
	{
		// the enabled color is the initial value
		int color = defaultOnColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			color = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, theme), color);
		}
		return color;
	}

	@Override
	public void onDelayedAdLoad()
	{
		// The content ad is loaded into the content layout again, as at the end of onCreate.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio556255_activity_title);

		// set up the music player view
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The stub is given the player layout before inflating. With no inflated id, the
			// inflated root keeps the id its own layout gives it.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// These fields are null on a fresh instance, so each control is found once and this
		// activity is set as its click listener. Missing controls are skipped.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is required: later code uses it without a null check. The adapter is
		// created later by refreshAdapter once a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// defaultNameRes starts as 0xFFFFFFFF, which as an int is -1, so this lookup runs on every
		// fresh instance.
		if (defaultNameRes == -1)
		{
			defaultNameRes = AppInfo.getAppNameResId(this);
		}

		// Set when a fetch was running at save time. It makes the playlist load below use a
		// maximum age of zero, just as an open info dialog does.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown again right away, before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Read on every creation from the launching intent. -1 means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// While the manager is not busy, an expandable list is requested from it and a fixed list
		// is built here. For example, recreating with the info dialog open loads with maximum age
		// 0, and a fresh start uses one day.
		if (!Audio556255_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio556255_track_types,
				R.array.Audio556255_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// The fixed list is built synchronously from the four track arrays. Its key string
				// is the same fallback folder that onPrepareDialog uses for asset paths, and its
				// modes come from the stored preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio556255/playlist_999119_802633_556255";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
					R.array.Audio556255_track_files,
					R.array.Audio556255_track_titles,
					R.array.Audio556255_track_descriptions,
					R.array.Audio556255_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClass = getClass().getName();
				playlist = tracksExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, its broadcast will deliver the list. Only a fresh
			// creation decides expandability here, because a restored one already read it from the
			// saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio556255_track_types,
					R.array.Audio556255_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio556255_PlaylistManager.isExpanding(this))
			{
				showRefreshing();
			}
		}

		// steal the volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is first loaded here. onDelayedAdLoad can load it again later.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no icon colour was given, so the colours come from the toolbar theme.
		applyThemeColor(-1);
	}

	// bind/unbind services

	@Override
	protected void onStart()
	{
		// Both services are bound and the receivers registered on each start, and onStop undoes
		// each step. bindRequested stops a second bind between the bind call and its connection
		// callback.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.lantavel.rihanna.audio.action.START",
				null, this, AudioService.class);
			// The same player-type extra of 0 is sent with the play action in onClick.
			intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// Unlike the playback binding, cacheBound comes from the return value of bindService
			// rather than from the connection callback.
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// The playback receiver listens for state, text, position, track and error broadcasts.
			// Its onReceive drops all of them unless the service plays this playlist.
			IntentFilter intentFilter = new IntentFilter("com.lantavel.rihanna.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lantavel.rihanna.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lantavel.rihanna.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lantavel.rihanna.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.lantavel.rihanna.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.lantavel.rihanna.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// The manager receiver gets load, not-loaded, save, expand and error results, all
			// under this screen's own action prefix.
			IntentFilter managerIntentFilter = new IntentFilter("com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerIntentFilter.addAction("com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerIntentFilter.addAction("com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerIntentFilter.addAction("com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerIntentFilter.addAction("com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.ERROR");
			managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
			}
		}

		// The controls are drawn once with whatever service reference is held, before the new
		// connection arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// save and restore state

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item is only written while a fetch is pending. onCreate treats its presence as a
		// fetch in progress.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml); // may be null

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open. Otherwise the key
		// is absent and restoring falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				// get current scroll position
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags a configuration change, after which onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int iconColor)
	{
		// -1 means the swatch has no colour, so the player background keeps its colour. The icon
		// colour is applied either way.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(iconColor);
	}

	private void applyThemeColor(int iconColor)
	{
		// For example, -1 keeps the theme-derived colour, using the current one as fallback. Any
		// other value is taken as the "on" colour. The "off" colour is always derived from the
		// resulting "on" colour.
		if (iconColor == -1)
		{
			iconColorOn = iconColorOn(iconColorOn);
		}
		else
		{
			iconColorOn = iconColor;
		}
		iconColorOff = iconColorOff(iconColorOn);

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(iconColorOn);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(iconColorOn);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the "off" colour. updateShuffleIcon and updateRepeatIcon
		// switch them on for active modes.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(iconColorOn);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list scroll position and the current track are committed to preferences on every
		// pause.
		savePrefsState();
		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Only expandable lists are saved. Nothing is saved while the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio556255_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			// Cancelling makes the loop in doInBackground stop at its next item and skips the
			// adapter refresh in onPostExecute.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested is reset with the binding so the next onStart binds again. A bind still
		// waiting for its connection is undone too.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache service reference is dropped with its binding, so cache actions fall back to
		// intents until the next connection.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The view references are cleared, so the next updates look the views up again after a
		// restart.
		trackTitleView = null;

		seekBar = null;

		hideRefreshing();
		// onServiceConnected starts the blink again on the next start while paused.
		showSeekTimer();
	}

	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled so it cannot call back into a destroyed screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				// The inflated view is kept in a field, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Both closing paths clear the flag, so onPrepareDialog and the next
						// onCreate stop treating the dialog as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog. The next
						// showDialog(3) then builds a new one and onPrepareDialog starts a new
						// fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each of the five sections (artist, album, year, shoutcast, description) has a heading, a
		// divider and a text. All three show only when the stored text is non-empty and are gone
		// otherwise. An empty title shows track_has_no_title.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null)
					{
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumDivider != null)
					{
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null)
					{
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearDivider != null)
					{
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog is laid out. It is
							// only restored when the description section is shown.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Each time the progress dialog is prepared it starts the fetch for
			// pendingTrackInfoItem. The result then replaces it with the info dialog through
			// showTrackInfo or the listener classes.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// For live streams, the stream page is downloaded unless it is the page that last
				// failed. In that case the dialog shows at once with empty metadata.
				if (item.type.isLive())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						Downloader shoutcastTask = new Downloader(new Audio556255_TrackInfoDownloadListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingTrackInfoItem = item;
				DialogCallback listener = new Audio556255_TrackInfoLoadListener(this, item);

				// Asset tracks are read from the app's assets through a file descriptor, and other
				// tracks are fetched by uri. Both report to the same load listener.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try
					{
						String filename = item.uri;
						// a screen restored while its list still loads has its assets in its own folder
						String root = playlist != null ? playlist.folder : "Audio556255/playlist_999119_802633_556255";
						// For example, root "a/b" and file "x.mp3" give "a/b/x.mp3". A null or
						// empty root leaves the file name alone.
						String path = root != null && !"".equals(root) ? root + "/" + filename : filename;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null)
						{
							// When the asset cannot be opened, the pending request is cleared and
							// an error runnable is posted instead of starting a task.
							uiHandler.post(new Audio556255_TrackInfoErrorRunnable(this, item));
						}
						return;
					}
				}

				FetchInfoTask fetchTask = new FetchInfoTask(listener);
				trackInfoTask = fetchTask;
				fetchTask.execute(new String[]{item.uri});
				return;
			}

			if (uiHandler != null)
			{
				// With no pending item there is nothing to fetch, and the empty runnable is
				// posted.
				uiHandler.post(new Audio556255_TrackInfoEmptyRunnable(this));
			}
		}
	}

	// OptionsMenu interfacing
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is either forced into the toolbar with its icon or removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. A refresh that started before the
		// menu existed starts its animation now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Parent reachability is decided by the helper shared by all instances.
		return sDefaultHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The radio items are checked from the stored modes. SEQUENTIAL checks "off" and any other
		// mode checks "on". For repeat, OFF or any unlisted mode checks "off".
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleMode = shuffleModeItem.getSubMenu();
			if (shuffleMode != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuResId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMode.findItem(menuResId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatMode = repeatModeItem.getSubMenu();
			if (repeatMode != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int menuResId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						menuResId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuResId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem modeItem = repeatMode.findItem(menuResId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning to an expandable list resets ad state. An EXPANDED status expands again, SAVED
		// reloads with a maximum age of one day, and any other status changes nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio556255_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio556255_activity_title);
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored. The shared toast gets the new text and is shown
		// again.
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	// implement OnClickListener interfacing
	@Override
	public void onClick(View v)
	{
		// Clicks are told apart by view id. Each playback action is sent to the bound service's
		// own class as a start intent, and only when a service reference exists.
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this screen's playlist to the service and starts the track at its
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, it moves to the previous track. Otherwise only
				// the highlighted position in the list moves.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu uses the track index as each item's id, so itemId is the track
		// position here. -1 goes to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 is track info. The item is stored as pending and the progress dialog is shown,
		// and preparing that dialog starts the fetch.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1:
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound. System
				// settings write access is obtained first, then storage permission, and the group
				// id doubles as the request code.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionForRingtone(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionForRingtone(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionForRingtone(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;

			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String label = buildTrackLabel(audioItem);
							// A label equal to listening_to with an empty argument means the track
							// had neither title nor uri. The app name is shared instead.
							String message = label.equals(getString(R.string.listening_to, "")) ?
								getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes)) : label;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				return true;

			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						// Two separate IdGenerator request codes keep the play and load pending
						// intents from matching each other or earlier ones.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// The play intent carries the track index, playlist id, manager prefix,
						// title and a pending load intent for the saved playlist. The cache
						// service fires it when the download finishes.
						Intent playIntent = new Intent("com.lantavel.rihanna.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_MANAGER_PREFIX",
							Audio556255_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.lantavel.rihanna.extra.TITLE", title);
						}
						Intent loadIntent = Audio556255_PlaylistManager.newLoadIntent(this,
							"Audio556255_playlist.json");
						playIntent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service bound, the download with autoplay is started
						// directly. Otherwise the same request is sent as a DOWNLOAD start intent
						// carrying the pending play intent.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
					}
				}
				return true;

			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						// Group 12 downloads without autoplay. It calls the bound service directly
						// or sends a DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;

			case 13:
				// Cancelling a download needs the bound cache service and does nothing otherwise.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case 14:
			case 15:
				playTrackAt(itemId);
				return true;

			case 16:
				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track.
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.errorCount = 0;
					audioService.setResumeEnabled(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;

			case 17:
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.errorCount = 0;
					audioService.setResumeEnabled(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;

			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// On the current track of this list, playback seeks to 0 and its stored
					// progress is reset. On any other track only the cache entry's stored progress
					// is reset, which needs the cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.errorCount = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Deleting a cached file calls the bound service directly or falls back to
						// a DELETE start intent.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.lantavel.rihanna.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Enum.valueOf throws on an unknown name and never returns null. So the playlist and
			// service fallbacks below are reached only when getPrefs returns null.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Same scheme as shuffle, stored under "REPEAT_MODE" with OFF as the default.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void setTrackTitleText(String newTitleText)
	{
		// statusText is updated even when the view cannot be found, so saved state and later
		// comparisons still see the latest text.
		statusText = newTitleText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(newTitleText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this screen's playlist. Exactly one of the two
		// buttons is visible whenever both exist.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int iconColor;
			// SHUFFLE keeps the current drawable and tints it "on". SEQUENTIAL and any other value
			// reset the drawable and tint it "off".
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = iconColorOff;
					break;

				case SHUFFLE:
					iconColor = iconColorOn;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int iconColor;
			// ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF use the plain
			// repeat drawable, tinted "on" and "off".
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = iconColorOff;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = iconColorOn;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iconColor = iconColorOn;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.lantavel.rihanna.Audio556255.PlaylistManager.action.SAVE",
			null, this, Audio556255_PlaylistManager.class);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
			"Audio556255_playlist.json");
		// The playlist travels through the manager's static current playlist, not the intent. It
		// must be set before the service is started.
		Audio556255_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The maximum age is passed to the manager as is. Its answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent(
			"com.lantavel.rihanna.Audio556255.PlaylistManager.action.LOAD",
			null, this, Audio556255_PlaylistManager.class);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
			"Audio556255_playlist.json");
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.lantavel.rihanna.Audio556255.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio556255_PlaylistManager.class);
		// the manager is seeded with a playlist built without tracks but with this activity's
		// key, modes and owner; the resource array ids below supply the tracks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The expanded list is announced by PLAYLIST_EXPANDED or ERROR, and both handlers stop the
		// refresh indicator that is started here.
		expander.key = "Audio556255/playlist_999119_802633_556255";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio556255_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio556255_track_files);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio556255_track_titles);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio556255_track_descriptions);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio556255_track_types);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
			"Audio556255_playlist.json");
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	private void showRefreshing()
	{
		boolean needProgress;
		// If the menu item exists, its action view expands now and no deferred start is kept.
		// Otherwise the flag asks onCreateOptionsMenu to start it later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		else
		{
			needProgress = true;
		}
		startProgressWhenReady = needProgress;
	}

	private void hideRefreshing()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void savePrefsState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0. These values go to the
			// activity's own preferences, apart from the shared mode preferences of getPrefs.
			int positionOfFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (positionOfFirstVisibleItem == -1)
			{
				positionOfFirstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", positionOfFirstVisibleItem);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once. Later calls only swap its playlist, so the recycler keeps
		// its adapter object.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556255));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// scroll back to the last position in the list
			int positionOfFirstVisibleItem = prefs.getInt("listIndex", 0);
			// The list scrolls back to the first fully visible row saved by savePrefsState.
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(positionOfFirstVisibleItem);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean audioIsCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist. It never interrupts this list's own paused or playing track.
				if (audioService.isStopped() || (audioService.isPaused() && !audioIsCurrentPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean audioIsCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !audioIsCurrentPlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			// The index is recorded even without a service, so the row is highlighted and the play
			// button later starts from it.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at the index and a service reference
		// exists.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view lets updatePlaybackUi replace the title with the new
			// now-playing text.
			trackTitleView = null;
			// With a stale reference to an unbound service, the play intent is also used to bind
			// again. onServiceConnected then redraws the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The bar's maximum is the track duration, so progress and duration share one
					// unit.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is missing or still the placeholder,
					// which keeps error texts visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();

					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalDuration = audioService.getDuration();

					if (totalDuration != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. User drags seek the service only while it
				// plays this list, but the time label follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// When the service plays nothing of this screen, the bar is disabled and all texts
				// go back to placeholders.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				showSeekTimer();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A fixed preferences file holds the shuffle and repeat choices read by getShuffleMode and
		// getRepeatMode.
		return getSharedPreferences(
			"com.lantavel.rihanna.AudioActivity",
			MODE_PRIVATE);
	}

	private boolean isPlayingThisPlaylist()
	{
		// The screen counts as playing when the service's playlist matches this one, whatever its
		// playback state.
		return audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	private void showSeekTimer()
	{
		// The blink stops and the time is left visible. Before the view has been looked up,
		// nothing happens.
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener handles OK and Cancel and branches on the button.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// implement PlaylistAdapter.ItemClickListener interfacing
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
	}

	// implement PlaylistAdapter.ItemContextListener interfacing.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int idx)
	{
		// Every entry uses the track index as item id and the action as group id.
		// onContextItemSelected relies on both.
		if (playlist != null && playlist.isValidIndex(idx))
		{
			AudioItem audioItem = playlist.getItem(idx);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, idx, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneEnabled && hasPhoneRadio())
			{
				menu.add(1, idx, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, idx, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, idx, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, idx, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// implement handlers for activity->permission->response
	@Override
	public void onRequestPermissionsResult(int code, String[] permissions,
		int[] grantResults)
	{
		// The request codes 1 to 3 are the context menu group ids. Each maps to a ringtone type
		// for the track remembered by requestPermissionForRingtone.
		switch (code)
		{
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(code, permissions, grantResults);
				break;
		}

		// The pending request is cleared whether the permission was granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission. The result code is ignored, and
		// canWriteSettings is checked again instead.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
				{
					// Write access was granted, so the storage permission step runs next for the
					// remembered request.
					requestPermissionForRingtone(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// implement OptionsItem interfacing
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items with handled false also go to the superclass. The two shuffle items do so even
		// after being applied.
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// save the list position before the playlist is refreshed
				savePrefsState();
				expandPlaylist();
				handled = true;
				break;

			// The repeat items apply only when a playlist exists. Otherwise they fall through to
			// the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.share:
			{
				String message = "";
				// While the service has a track, its now-playing text is shared, plus its uri for
				// streams. For example, it shares "listening to Song" followed by a space and the
				// stream uri. Otherwise the label of this list's current item is shared.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildTrackLabel(playlist.getCurrentItem());
				}

				// With nothing to share, the message names the app instead.
				String shareText = message.length() == 0 ?
					getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes)) : message;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleMessage)
	{
		if (playlist != null)
		{
			// Turning shuffle on reshuffles the local list right away and refreshes the rows.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist playingPlaylist = null;
		if (audioService != null)
		{
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist != null)
		{
			playingPlaylist.shuffleMode = mode;
			// The service's list is reshuffled unless hasSameOrder reports it already matches the
			// local order, or there is no local list.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true))
			{
				playingPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// The choice is stored so getShuffleMode returns it on every later read.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (shuffleMessage != null && shuffleMessage.length() > 0)
		{
			showToast(shuffleMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String repeatMessage)
	{
		if (audioService != null)
		{
			// The mode goes to the service and the local list alike, is drawn, and is stored in
			// preferences.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (repeatMessage != null && repeatMessage.length() > 0)
		{
			showToast(repeatMessage);
		}
	}

	private void requestPermissionForRingtone(int requestCode, int itemId)
	{
		// The request is remembered before any dialog, because the rationale dialog and
		// onRequestPermissionsResult read it later.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = itemId;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// If the system suggests an explanation, the permission is requested only after the
			// user presses OK. Cancel, back or dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// show an explanation to the user before requesting again
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio556255.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
									break;

								default:
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
			}
			else
			{
				// no explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		// else the permission has been granted
		else
		{
			// With storage permission already granted, the track is set at once and nothing stays
			// pending.
			switch (requestCode)
			{
				case 1:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void setAsRingtone(int itemId, int ringtoneType)
	{
		// Requires mounted external storage. Live streams are refused with a message, and so are
		// ringtones on devices without a phone radio.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemId))
				{
					audioItem = playlist.getItem(itemId);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The track, its playlist folder and the ringtone type go to
							// SetRingtoneService, which does the work.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lantavel.rihanna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings()
	{
		// System settings write access is a runtime grant only from Android 6.0 (API 23, M).
		// Earlier versions always return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = itemId;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// The system screen for write settings is opened for this package, and
							// its return comes back to onActivityResult with code 50.
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.lantavel.rihanna"));
							startActivityForResult(writeSettingsIntent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;

						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int messageId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types are named. Any other type throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageId);
	}

	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null ||
			telephonyManager.getPhoneType() !=
			TelephonyManager.PHONE_TYPE_NONE;
	}

	private String buildTrackLabel(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Artist, album and year are appended in brackets, comma-separated, skipping empty
				// ones. For example, title "Song" with artist "A" and album "B" gives "Song (A,
				// B)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String label = title + " (";
					if (hasArtist)
					{
						label += artist;
						if (hasAlbum)
						{
							label += ", " + album;
						}
						if (hasYear)
						{
							label += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						label += album;
						if (hasYear)
						{
							label += ", " + year;
						}
					}
					else if (hasYear)
					{
						label += year;
					}
					title = label + ")";
				}

				// Streams get their uri appended after a space.
				if (item.isStream())
				{
					message = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					message = title;
				}
			}
			else
			{
				// Without a title the uri alone is used. With neither, the message stays empty.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					message = item.uri;
				}
			}
		}
		// The result is always wrapped in listening_to, even when the message is empty.
		return getString(R.string.listening_to, message);
	}

	// hands the newly loaded playlist to the playback service, keeping the current track
	private void relinkPlaylist(Playlist newPlaylist)
	{
		// With no service playlist, the new list is handed over directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null)
			{
				Playlist.prepare();
				// When the service's list is not identical to the current one but matches the new
				// one, the current track's position is found in the new list. A service list
				// matching neither returns without a hand-over.
				if (!playingPlaylist.isIdentical(playlist))
				{
					if (!playingPlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service's own index is trusted when its item equals the service's
					// current item. Otherwise the current item is searched for in the new list,
					// first as an item and then by uri.
					int index = playingPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it is handed over.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Runs off the UI thread and reads the activity's fields directly. It reports whether any
	 * cache entry changed, so the UI thread can refresh the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio556255 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			Playlist playlist = activity.playlist;
			boolean update = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean cachingEnabled = CachePrefs.isEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				// With playback bound, downloaded flags are checked against files on disk, queued
				// downloads are started, and the current track's row state is set.
				if (activity.audioService != null)
				{
					boolean audioIsCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used for the
					// comparison. The current-track updates below also require
					// audioIsCurrentPlaylist.
					AudioItem audioItem = audioIsCurrentPlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean currentTrack = item.isSameAs(audioItem);
							if (activity.audioCacheService.contains(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									// A "downloaded" entry whose file is gone, or with caching
									// turned off, loses its flag. A DOWNLOADED state without the
									// flag gets the flag back if the file exists, and is reset to
									// NONE otherwise.
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(url, false);
										update = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									update = true;
								}

								// The state read earlier from cacheItem decides what happens next.
								// QUEUED entries download when auto-download is on. Rows still
								// marked PLAYING or STREAMING that are no longer the current track
								// become STOPPED.
								CacheItem.CacheState itemState = cacheItem.state;
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING) &&
									(!audioIsCurrentPlaylist || !currentTrack))
								{
									// playing or streaming but no longer the current track
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}

							// The current track of this list is marked STREAMING, PLAYING or
							// PAUSED from the service state.
							if (audioIsCurrentPlaylist && currentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									update = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				}
				else
				{
					// Without playback, only downloaded flags and files are reconciled. Entries
					// that are already consistent are skipped with continue.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.contains(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								update = true;
							}
						}
					}
				}
			}
			return new Boolean(update);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The rows are redrawn only when something changed and the task was not cancelled by
			// onStop.
			Boolean update = (Boolean)result;
			if (!isCancelled() && update && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
