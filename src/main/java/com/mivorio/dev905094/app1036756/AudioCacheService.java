package com.mivorio.dev905094.app1036756;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one active AudioCacheMap bound to currentFile. Loading and saving run in separate
 * services, and their results come back through the receivers below. Only one load (loadingFile)
 * and one save (savingFile) are tracked at a time.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	LocalBroadcastManager broadcastManager;

	/**
	 * currentFile: Name of the file the currently active cache is associated with
	 * pendingFile: Filename to load after saving in progress finishes
	 * cache: Cache for currentFile
	 * loadingFile: Name of file async load in progress. Only once instance allowed in progress.
	 * savingFile: Name of file async save in progress. Only one instance allowed in progress.
	 */
	private String currentFile = "";
	private String pendingFile = "";
	private String loadingFile;
	private String savingFile;

	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Null or empty keys are ignored. A null map removes the key's entry instead of storing null.
	 * The registry is static and created on first use, so it is shared by every instance of this
	 * service.
	 */
	public static void registerCache(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cacheMap != null) {
					cacheRegistry.put(key, cacheMap);
				} else {
					cacheRegistry.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, and before anything has been registered.
	 */
	public static AudioCacheMap getCache(String key) {
		AudioCacheMap ret = null;
		if (key != null && key.length() > 0 && cacheRegistry != null) {
			ret = cacheRegistry.get(key);
		}
		return ret;
	}

	/**
	 * Does nothing unless a change happened after the last successful save. startSaver also skips
	 * a file that is already being saved.
	 */
	private void saveIfChanged() {
		// Save cache if there is unsaved content
		if(hasChangedSinceSave()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Stores only a flag under "notfound_" + key in this service's private preferences. preload()
	 * reads the same key.
	 */
	private static void markNotFound(Context ctx, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences sp = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					// Save only a boolean flag.
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev905094.app1036756.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
				// Results for any file other than the one being saved are ignored. On SAVED,
				// CANCELLED and ERROR alike, savingFile is cleared and then a deferred pendingFile
				// load is started.
				if (file != null && file.equals(savingFile)) {
					// File saved succesfully. The save covers the changes made before it started,
					// so its start time becomes the save time. Then send broadcast.
					lastSaveTime = saveStartTime;
					// lastSaveTime is set only on success, so after a cancel or error
					// hasChangedSinceSave stays true and the next save attempt writes again.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev905094.app1036756.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FILENAME", file);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFile = "";

					// Is there a file that needs to be loaded?
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev905094.app1036756.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					sendCancelled(file);
					savingFile = "";
					// Is there a file that needs to be loaded?
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev905094.app1036756.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					sendError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * LOADED with MERGE_AND_DELETE set is a preload result. Without it, this is the result of a
	 * normal loadFile request.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev905094.app1036756.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
				if (file != null && file.length() > 0) {
					boolean deleteFile = intent.getBooleanExtra("com.mivorio.dev905094.app1036756.extra.MERGE_AND_DELETE", false);
					if (deleteFile) {
						// This is preload operation. Merge contents, delete file, save cache.
						boolean merged = false;
						if (file != null && file.length() > 0) {
							// Don't merge cache to self in any case
							if (!file.equals(currentFile)) {
								AudioCacheMap loadedCache = getCache(file);
								if (loadedCache != null) {
									// Update callbacks
									loadedCache.deleteCallback = deleteCallback;
									// Moving the callbacks makes status changes and deletions on
									// the adopted map reach this service.
									loadedCache.statusListener = statusListener;

									// Merge with current cache if needed
									if (loadedCache != cache && cache != null) {
										loadedCache.merge(cache);
									}
									// The adopted map becomes the active one and is registered
									// under currentFile, so from here on the preloaded entries
									// belong to currentFile.
									cache = loadedCache;

									// Re-register current cache
									registerCache(currentFile, cache);

									// Delete cache file if needed
									File f = getFileStreamPath(file);
									// getFileStreamPath resolves the name inside the app's private
									// files directory. The file is removed because its contents
									// now live in currentFile's cache. The delete result is not
									// checked.
									final String path = f.getAbsolutePath();
									if (f.exists()) {
										FileDeleteTask asyncTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

											// Result is not used
											@Override
											public void onResult(boolean result) {

											}
										});
										asyncTask.execute(path);
									}
									// Mark as not found
									markNotFound(AudioCacheService.this, file);

									// Unregister
									if (file != null && file.length() > 0) {
										// Remove the old key so getCache(file) no longer returns
										// the map now owned by currentFile.
										if (cacheRegistry != null) {
											cacheRegistry.remove(file);
										}
									}
									merged = true;
								}
							}
						}
						if (merged) {
							// Send broadcast. Setting time stamp triggers save in onDestroy
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(file);
						}
					} else {
						// This is a normal load operation result.
						if (file.equals(currentFile)) {
							// loadingFile is cleared only after this call. If no map is registered
							// for file, switchCache calls loadFile(file), which returns at once
							// because loadingFile still equals file, so no second load starts.
							switchCache(file, true);
							if (file.equals(pendingFile)) {
								pendingFile = "";
							}
							// Send broadcast
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(file);
							loadingFile = "";
						} else if (file.equals(loadingFile)) {
							loadingFile = "";
						}
					}
				}
			} else if ("com.mivorio.dev905094.app1036756.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					sendCancelled(file);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev905094.app1036756.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
				boolean deleteFile = intent.getBooleanExtra("com.mivorio.dev905094.app1036756.extra.MERGE_AND_DELETE", false);
				// A preload that finds nothing is recorded, so preload() does not start the loader
				// for this key again.
				if (deleteFile) {
					markNotFound(AudioCacheService.this, file);
				} else {
					if (file != null && file.equals(loadingFile)) {
						sendError();
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev905094.app1036756.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
				boolean deleteFile = intent.getBooleanExtra("com.mivorio.dev905094.app1036756.extra.MERGE_AND_DELETE", false);
				// Preload errors are dropped without a not-found mark, so a later preload of the
				// same key tries again.
				if (!deleteFile) {
					if (file != null && file.equals(loadingFile)) {
						sendError();
						loadingFile = "";
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache (relayed from
	 * the DOWNLOADED branch below). The countdown happens only if the url is still queued, so a
	 * result that was already counted is not counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev905094.app1036756.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Receive broadcast for file saved
				String url = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.KEY");
				if (url != null && url.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY", false);
					if (autoPlay) {
						Parcelable p = intent.getParcelableExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY_INTENT");
						if (p != null) {
							PendingIntent pi = (PendingIntent) p;
							try {
								// A cancelled PendingIntent only skips autoplay; the download is
								// still counted as finished.
								pi.send();
							} catch (PendingIntent.CanceledException exc) {
								// ignore
							}
						}
					}
					// Count down only if still queued
					if (isQueued(url)) {
						if (queuedFiles != null) {
							queuedFiles.remove(url);
							if (queuedFiles.isEmpty()) {
								queuedFiles = null;
							}
						}
						// Send broadcast
						sendDownloaded(url, path);

						// Check if all downloads have finished
						activeDownloads--;
						if (activeDownloads <= 0) {
							// The counter is clamped so surplus results cannot make it negative.
							// For example, three downloads start and raise it to 3, and the third
							// result brings it to 0, which saves the cache and removes the
							// foreground notification.
							activeDownloads = 0;

							// All downloads have finished. Save cache.
							saveIfChanged();

							// Remove notification
							stopForeground(true);
						}
					} else {
						// Not queued but still send.
						sendDownloaded(url, path);
					}
				}
			} else if ("com.mivorio.dev905094.app1036756.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Receive broadcast for file update cancelled
				String url = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.KEY");
				if (url != null && url.length() > 0) {
					// Remove from queue only if still queued
					if (isQueued(url)) {
						if (queuedFiles != null) {
							queuedFiles.remove(url);
							if (queuedFiles.isEmpty()) {
								queuedFiles = null;
							}
						}
						// Check if all downloads have finished
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// All downloads have finished. Save cache.
							saveIfChanged();
							// Remove notification
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev905094.app1036756.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Receive broadcast for file update error
				String url = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.KEY");
				if (url != null && url.length() > 0) {
					// Remove from queue only if still queued
					if (isQueued(url)) {
						if (queuedFiles != null) {
							queuedFiles.remove(url);
							if (queuedFiles.isEmpty()) {
								queuedFiles = null;
							}
						}
						// Check if all downloads have finished
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// All downloads have finished. Save cache.
							saveIfChanged();
							// Remove notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheName = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.AUDIO_CACHE_FILENAME");
			// The result is tagged with the cache that was current when the download started. A
			// result for another cache is still applied when the active map contains that uri.
			final boolean ourCache = (cacheName != null && cacheName.equals(currentFile));

			if ("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Receive broadcast for downloading started

				String from = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (ourCache || cache.contains(from)) {
						String to = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH");
						cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
						addQueued(from);
						// Send broadcast
						sendDownloading(from, to);
					}
				}
			}

			if ("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Receive broadcast for downloading finished
				String from = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (ourCache || cache.contains(from)) {
						String to = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH");
						cache.setCached(from, true);
						cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
						// See if there is autoplay request
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY", false);
						if (autoPlay) {
							Parcelable p = intent.getParcelableExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY_INTENT");
							if (p != null) {
								PendingIntent pi = (PendingIntent) p;
								try {
									pi.send();
								} catch (PendingIntent.CanceledException exc) {
									// ignore
								}
							}
						}
						// Count down only for our cache or if still queued
						boolean notify = (ourCache || isQueued(from));
						// Unlike the CANCELLED and ERROR branches, the uri leaves the queue here
						// even when notify is false.
						if (queuedFiles != null) {
							queuedFiles.remove(from);
							if (queuedFiles.isEmpty()) {
								queuedFiles = null;
							}
						}
						// Send broadcast
						sendDownloaded(from, to);
						// Check if all downloads have finished
						if (notify) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// All downloads have finished. Save cache.
								saveIfChanged();

								// Remove notification
								stopForeground(true);
							}
						}
					}
				}
				// The downloaded file belongs to another cache. AudioCacheUpdater gets all the
				// original extras plus the cache name, key and path. Its outcome returns through
				// AudioCacheUpdaterReceiver.
				if (!ourCache) {
					// Not current cache. Relay result to cache updater.
					String key = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI");
					String path = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH");
					if (cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
						Intent workIntent = new Intent("com.mivorio.dev905094.app1036756.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							workIntent.putExtras(intent.getExtras());
						}
						workIntent.putExtra("com.mivorio.dev905094.app1036756.extra.AUDIO_CACHE_FILENAME", cacheName);
						workIntent.putExtra("com.mivorio.dev905094.app1036756.extra.KEY", key);
						workIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, workIntent);
					}
				}
			} else if ("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Receive broadcast for download progress
				String from = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (ourCache || cache.contains(from)) {
						final long progressBytes = intent.getLongExtra("com.mivorio.dev905094.app1036756.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("com.mivorio.dev905094.app1036756.extra.TOTAL_BYTES", 0);
						String filename = "";
						String to = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH");
						if (to != null) {
							filename = to;
							// Keep only the last path element for the notification text. For
							// example, "/data/files/a.mp3" becomes "a.mp3". A backslash is
							// searched for only when there is no slash, and a path with neither
							// separator is shown whole.
							int last = filename.lastIndexOf('/');
							if (last < 0) {
								last = filename.lastIndexOf('\\');
							}
							if (last >= 0) {
								++last;
								filename = filename.substring(last);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// This uses the same id as startForeground, so progress updates the
						// foreground notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Receive broadcast for download cancelled
				String from = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (ourCache || cache.contains(from)) {
						cache.setStatus(from, CacheItem.CacheStatus.CANCELLED);
						// Count down only for our cache or if still queued
						boolean notify = (ourCache || isQueued(from));
						if (notify) {
							if (queuedFiles != null) {
								queuedFiles.remove(from);
								if (queuedFiles.isEmpty()) {
									queuedFiles = null;
								}
							}
							// Check if all downloads have finished
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// All downloads have finished. Save cache.
								saveIfChanged();
								// Remove notification
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.ERROR".equals(action)) {
				// Receive broadcast for download error
				String from = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (ourCache || cache.contains(from)) {
						cache.setStatus(from, CacheItem.CacheStatus.ERROR);
						String err = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.ERROR_MESSAGE");
						if (err != null && err.length() > 0) {
							sendErrorMessage(from, err);
						} else {
							sendError();
						}
						// Count down only for our cache or if still queued
						boolean notify = (ourCache || isQueued(from));
						if (notify) {
							if (queuedFiles != null) {
								queuedFiles.remove(from);
								if (queuedFiles.isEmpty()) {
									queuedFiles = null;
								}
							}
							// Check if all downloads have finished
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// All downloads have finished. Save cache.
								saveIfChanged();
								// Remove notification
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * The builder is created once and reused for every progress update. "audio_cache" must match
	 * the channel created in onCreate. setOnlyAlertOnce keeps repeated updates from alerting
	 * again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	private int activeDownloads;
	private Set<String> queuedFiles;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel =
					new NotificationChannel("audio_cache",
							channelName,
							NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The map is replaced when it is missing or is the EMPTY instance, so the service always
		// starts with a map that carries this service's callbacks.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteCallback);
		}
		cache.statusListener = statusListener;

		// Create broadcast receivers. 1 of each only.
		if (downloaderReceiver == null) {
			// Downloader
			IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			// Saver
			IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036756.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev905094.app1036756.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev905094.app1036756.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
			}
			savingFile = "";
		}

		if (loaderReceiver == null) {
			// Loader
			IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036756.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev905094.app1036756.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev905094.app1036756.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev905094.app1036756.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
			}
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			// Updater (handles results from files downloaded for other caches)
			IntentFilter filter = new IntentFilter("com.mivorio.dev905094.app1036756.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev905094.app1036756.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev905094.app1036756.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {

		// Receivers are unregistered before the final save so that no load or save result is
		// handled during teardown.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile here also means the saveIfChanged call below is not blocked by
			// an unfinished save of the same file.
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Service is stopped. Save if there have been changes since last save
		saveIfChanged();

		// Clear map
		if (cache != null) {
			// Detach the callbacks, because the registry may still hold this map after the service
			// is gone.
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Ignore startId
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev905094.app1036756.AudioCache.action.START")) {
			// Signal to start service. Nothing to do.
		} else if (action.equals("com.mivorio.dev905094.app1036756.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
			// An empty filename falls back to currentFile. If both are empty, startSaver ignores
			// the empty key and nothing is saved.
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
				// Filename not set. Use current file.
				file = currentFile;
			}
			boolean doSave = true;
			// Check if only if changed
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev905094.app1036756.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged) {
				// Save only if changes since last save
				doSave = hasChangedSinceSave();
			}
			if (doSave) {
				saveCache(file);
			}
		} else if (action.equals("com.mivorio.dev905094.app1036756.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
				// Filename not set. Use current file.
				file = currentFile;
			}
			loadFile(file);
		} else if (action.equals("com.mivorio.dev905094.app1036756.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		} else if (action.equals("com.mivorio.dev905094.app1036756.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev905094.app1036756.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY", false);
			Parcelable p = intent.getParcelableExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY_INTENT");
			PendingIntent pi = (p == null ? null : (PendingIntent) p);
			download(uri, overwrite, autoplay, pi);
		} else if (action.equals("com.mivorio.dev905094.app1036756.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI");
			deleteFile(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Called when all clients have unbound with unbindService()
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	/**
	 * Switch cache
	 * @param key Audio item uri to switch to
	 * @param merge true if already active cache should be merged to existing cache
	 */
	private void switchCache(String key, boolean merge) {
		// Get desired cache from registry, or create if doesn't exist
		AudioCacheMap newCache = getCache(key);
		// currentFile is set only after loadFile has been called. The load result arrives later
		// through the loader receiver, which compares it with currentFile. With merge true, the
		// entries of the previously active map are merged into the registered one.
		if (newCache == null) {
			// Not in registry. Create new cache, register it and trigger load.
			newCache = new AudioCacheMap(deleteCallback);
			newCache.statusListener = statusListener;
			registerCache(key, newCache);
			cache = newCache;
			loadFile(key);
		} else {
			// Cache exists in registry. Take it over.
			newCache.deleteCallback = deleteCallback;
			newCache.statusListener = statusListener;
			if (merge) {
				if (cache != null && newCache != cache) {
					newCache.merge(cache);
				}
			}
			cache = newCache;
		}
		// Do not save file here.
		currentFile = key;
	}

	/**
	 * Utility method that queues a save command
	 */
	private void saveCache(String key) {
		// The save covers whatever map is active now, registered under key, even if key is not
		// currentFile.
		startSaver(key, cache);
	}

	/**
	 * Proxied method for loading cache
	 * @param key Audio item uri whose cache contents are stored to local cache
	 */
	final void loadFile(String key) {
		// Only one instance allowed. Loading in progress?
		if (key != null && key.length() > 0) {
			// A repeat request for the file already loading is ignored. A request for another file
			// replaces loadingFile, so CANCELLED and ERROR results for the earlier file no longer
			// match.
			if (!key.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev905094.app1036756.extra.FILENAME", key);
				loadingFile = key;
				startService(intent);
				// If the same file was waiting to be loaded, clear that request since it was just loaded
				if (key.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * activeCache is registered under key before the saver starts, so the map is available through
	 * getCache(key) when the save runs. A second save of the file already being saved is skipped.
	 */
	private void startSaver(String key, AudioCacheMap activeCache) {
		if (key != null && key.length() > 0 && activeCache != null && !key.equals(savingFile)) {
			saveStartTime = System.currentTimeMillis();
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Write active cache to registry.
			registerCache(key, activeCache);
			intent.putExtra("com.mivorio.dev905094.app1036756.extra.FILENAME", key);
			savingFile = key;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void addQueued(String url) {
		if (queuedFiles == null) {
			queuedFiles = new ArraySet<>();
		}
		queuedFiles.add(url);
	}

	final void sendError() {
		Intent respIntent = new Intent();
		respIntent.setAction("com.mivorio.dev905094.app1036756.AudioCache.broadcast.ERROR");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FILE", "");
		broadcastManager.sendBroadcast(respIntent);
	}

	final void sendDownloading(String uri, String filename) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.mivorio.dev905094.app1036756.AudioCache.broadcast.DOWNLOADING");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", uri);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(respIntent);
	}

	final void sendDownloaded(String uri, String filename) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.mivorio.dev905094.app1036756.AudioCache.broadcast.DOWNLOADED");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", uri);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(respIntent);
	}

	final void sendDeleted(String uri, String filename) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.mivorio.dev905094.app1036756.AudioCache.broadcast.DELETED");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", uri);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(respIntent);
	}

	final void sendLoaded(String filename) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.mivorio.dev905094.app1036756.AudioCache.broadcast.LOADED");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(respIntent);
	}

	final void sendCancelled(String filename) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.mivorio.dev905094.app1036756.AudioCache.broadcast.CANCELLED");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(respIntent);
	}

	final void sendErrorMessage(String file, String error) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.mivorio.dev905094.app1036756.AudioCache.broadcast.ERROR");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.ERROR_MESSAGE", error);
		respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FILE", file);
		broadcastManager.sendBroadcast(respIntent);
	}

	final boolean isQueued(String url) {
		boolean queued = false;
		if (queuedFiles != null && url != null) {
			queued = queuedFiles.contains(url);
		}
		return queued;
	}

	/**
	 * Times are in milliseconds, and equal values count as unchanged. For example, a change at
	 * 1000 and a save at 1000 gives false.
	 */
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Cache update callback. Gets called every time something changes in the cache.
	 */
	private AudioCacheApi.StatusListener statusListener = new StatusListener() {
		// Every status change moves lastChangeTime past lastSaveTime. That is what makes
		// saveIfChanged, and SAVE_CACHE with ONLY_IF_CHANGED, write again.
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
			// Update last change timestamp
			lastChangeTime = System.currentTimeMillis();
			// Broadcast message locally
			Intent statusBroadcast = new Intent();
			statusBroadcast.setAction("com.mivorio.dev905094.app1036756.AudioCache.broadcast.STATUS_CHANGE");
			statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			statusBroadcast.putExtra("com.mivorio.dev905094.app1036756.extra.STATUS", status.name());
			statusBroadcast.putExtra("com.mivorio.dev905094.app1036756.extra.FILE", uri);
			broadcastManager.sendBroadcast(statusBroadcast);
			// Notify listener (in-process component)
			if (externalListener != null) {
				externalListener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * Cache delete callback. Gets called every time a cached file gets deleted.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(final String key, String path, boolean success) {
			if (success) {
				sendDeleted(key, path);
			} else {
				sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in textual order. deleteCallback and statusListener are declared
	 * above this line, so this map gets a non-null callback. Moving this field above them would
	 * pass null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);

	private AudioCacheApi.StatusListener externalListener;

	@Override
	public final boolean downloadFile(final String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * A uri that is already queued returns true without being counted again. The counter is raised
	 * and the notification shown only for a download that starts, since only its result lowers it.
	 */
	public final boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent pi) {
		if (isQueued(uri)) {
			// Already queued for download
			return true;
		}
		boolean result = false;
		if (cache != null && uri != null && uri.length() > 0) {
			boolean alreadyExists = false;
			// Unless overwrite is set, an item marked cached whose file still exists is reported
			// as ALREADY_IN_CACHE and is not fetched again.
			if (!overwrite) {
				// If file already exists, don't download it again.
				if (cache.isCached(uri)) {
					String path = cache.getFilePath(uri);
					File f = new File(path);
					if (f.exists()) {
						// Already cached and exists.
						cache.setStatus(uri, CacheItem.CacheStatus.READY);
						Intent respIntent = new Intent();
						respIntent.setAction("com.mivorio.dev905094.app1036756.AudioCache.broadcast.ALREADY_IN_CACHE");
						respIntent.addCategory(Intent.CATEGORY_DEFAULT);
						respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", uri);
						respIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(respIntent);
						alreadyExists = true;
						result = true;
					}
				}
			}
			if (!alreadyExists && NetworkUtils.isStorageWritable()) {
				// Mark as queued before the downloader picks it up
				cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
				// Make sure parent directory exists.
				File f = new File(cache.getDirectory());
				f.mkdirs();
				// The path is stored in the map first, so TO_PATH and later lookups use the same
				// name.
				String filePath = cache.createFileName(uri);
				cache.setFileName(uri, filePath);
				// Set parameters for FileDownloader
				Intent dlIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				dlIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", uri);
				dlIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH", cache.getFilePath(uri));
				dlIntent.putExtra("com.mivorio.dev905094.app1036756.extra.ACCEPT_HEADER", "audio/*");
				dlIntent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY", autoplay);
				// This tags the download with the cache current at this moment.
				// FileDownloaderReceiver uses the tag to tell whether a result belongs to the
				// active cache after a switch.
				dlIntent.putExtra("com.mivorio.dev905094.app1036756.extra.AUDIO_CACHE_FILENAME", currentFile);
				dlIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TIMESTAMP", System.currentTimeMillis());
				if (pi != null) {
					dlIntent.putExtra("com.mivorio.dev905094.app1036756.extra.AUTOPLAY_INTENT", pi);
				}
				dlIntent.putExtra("com.mivorio.dev905094.app1036756.extra.OVERWRITE", false);
				ArrayList<String> badMime = new ArrayList<>();
				// An HTML response is rejected, for example an error page served in place of
				// audio.
				badMime.add("text/html");
				dlIntent.putStringArrayListExtra("com.mivorio.dev905094.app1036756.extra.UNACCEPTABLE_MIME_TYPES", badMime);
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				// Start service
				startService(dlIntent);
				// Add to downloading set
				addQueued(uri);
				result = true;
			}
		}
		return result;
	}

	@Override
	public final boolean deleteFile(final String key) {
		boolean result = false;
		if (cache != null && key != null && key.length() > 0) {
			// Delete file
			if (NetworkUtils.isStorageWritable()) {
				// Check if file in question is actually in cache.
				if (cache.isCached(key)) {
					result = true;
					final String path = cache.getFilePath(key);
					if (path != null && path.length() > 0) {
						File f = new File(path);
						if (f.exists()) {
							// Deletion happens asynchronously; the outcome is broadcast.
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										// File deleted. Reset item state.
										cache.setCached(key, false);
										cache.setStatus(key, CacheItem.CacheStatus.READY);
										// Broadcast
										sendDeleted(key, path);
									} else {
										// Inform all waiters that error occured
										sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							task.execute(path);
						} else {
							// Already gone
							cache.setCached(key, false);
							// The file is already gone, so only the item state is reset and
							// nothing is reported.
							cache.setStatus(key, CacheItem.CacheStatus.READY);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheStatus status = cache.getStatus(uri);
			// Only QUEUED and DOWNLOADING items have a download that can be cancelled.
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev905094.app1036756.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev905094.app1036756.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev905094.app1036756.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	@Override
	public final void setCurrentFile(String key) {
		// key must not be null. The old file's map is registered and saved before the switch.
		// merge is false so the two files' entries stay separate. On the first switch, the entries
		// gathered while no file was set are merged in.
		if (key.length() > 0) {
			if (cache != null) {
				if (key.equals(currentFile)) {
					// No change, do not switch cache
				} else {
					if (currentFile != null && currentFile.length() > 0) {
						// Switching from old file to new file. Save cache of old file.
						registerCache(currentFile, cache);
						saveCache(currentFile);
						// Do not merge the old cache into the new file's cache.
						switchCache(key, false);
					} else {
						// Switch first time. Merge current cache in.
						switchCache(key, true);
					}
				}
			} else {
				// No active cache. Must switch.
				switchCache(key, false);
			}
		}
	}

	@Override
	public final CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean isAvailable(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}

	@Override
	public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}

	@Override
	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		} else {
			return "";
		}
	}

	@Override
	public final void preload(String key) {
		// key must not be null. Keys marked not found earlier and the file already in use are
		// skipped. The loader merges the file into the active cache and deletes it, as handled in
		// AudioCacheLoaderReceiver.
		if (key.length() > 0) {
			// Avoid unnecessary calls to loader by checking if file was not found earlier
			boolean alreadyChecked = false;
			if (key.length() > 0) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (sp != null) {
					alreadyChecked = sp.getBoolean("notfound_" + key, false);
				}
			}
			if (!alreadyChecked) {
				// Do not preload the file that is already in use
				if (!key.equals(currentFile)) {
					// Pre-load
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev905094.app1036756.extra.FILENAME", key);
					intent.putExtra("com.mivorio.dev905094.app1036756.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	@Override
	public final void setCached(String key, boolean cached) {
		if (cache != null) {
			cache.setCached(key, cached);
		}
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public final void setProgress(String key, int percent) {
		if (cache != null) {
			cache.setProgress(key, percent);
		}
	}
}
