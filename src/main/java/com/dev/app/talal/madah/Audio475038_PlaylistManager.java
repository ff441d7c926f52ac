/*
 * Runs playlist loading, expansion from string-array resources and saving as queued intent actions
 * on the IntentService worker thread, and reports each outcome as a local broadcast named under
 * getActionPrefix(). Each step writes a PlaylistStatus to private SharedPreferences through
 * writeStatus, so the static readStatus and is… helpers can query progress without a service
 * instance. The last loaded or expanded playlist lives in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand before it is queued, and it flags the volatile cancelled, loader and expander
 * fields that the worker thread checks.
 */
package com.dev.app.talal.madah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This intent service loads, expands and saves playlists.
 */

public class Audio475038_PlaylistManager extends IntentService 
{
	/**
	 * Shared by every instance in the process and read by EXPAND and SAVE; it is replaced after a
	 * successful load or expansion, and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status written; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so a CANCEL arriving in onStartCommand on the main thread can mark the loader that
	 * the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so broadcasts stay inside this app
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	
	public Audio475038_PlaylistManager() 
	{
        // Names the worker thread that IntentService uses to run onHandleIntent.
        super("Audio475038_PlaylistManager");    
	}
	
	/* 
	 * Create the intent to load a new playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				 	null, context, Audio475038_PlaylistManager.class);
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) 
	{
		// Kept in a field rather than a local so onStartCommand and onDestroy can cancel it
		// mid-load.
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		
		if(loader != null)	/* should probably always be true */
		{
			try 
			{
				long loadTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled or failed load leaves newStatus null, so the status stays LOADING
				// here and onHandleIntent decides between CANCELLED_LOADING and
				// PLAYLIST_NOT_LOADED.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Age is measured from the loader's timestamp; e.g. loadTime 10,000 and
					// timestamp 4,000 give 6,000, which exceeds a limit of 5,000 and is rejected,
					// as is any negative age from a future timestamp.
					long age = loadTime - loader.timestamp;
					
					if(maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs))
					{
						writeStatus(PlaylistStatus.STALE);
						// Returning null here skips AudioService; onHandleIntent then broadcasts
						// PLAYLIST_NOT_LOADED carrying STALE.
						return null;	/* file is too old to use */
					}
					
					playlist = loader.readPlaylist(this);

					newStatus = PlaylistStatus.FRESH;
				}
			} 
			catch (FileNotFoundException e) 
			{					
				// A missing file is reported as NOT_FOUND rather than as a load error, and the
				// null playlist leads to PLAYLIST_NOT_LOADED.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			/* no status is written when the loader was cancelled or failed */
			if(newStatus != null)
			{
				writeStatus(newStatus);
			}
			
			// AudioService is told about the playlist only after FRESH has been stored, and before
			// onHandleIntent sends PLAYLIST_LOADED.
			if(newStatus == PlaylistStatus.FRESH)
			{
		                AudioService.onPlaylistLoaded(playlist);
			}
		}
		
		return playlist;
	}
	
	/*
	 *    Reads the current PlaylistStatus from the preferences repository.
	 *    
	 *    Returns: the current PlaylistStatus from the preferences repository.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.dev.app.talal.madah.Audio475038.PlaylistManager", Context.MODE_PRIVATE);
	
		if(settings != null && settings.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		// Prefix shared by the action names (action.LOAD, action.EXPAND, action.SAVE,
		// action.CANCEL) and the broadcast names.
		return "com.dev.app.talal.madah.Audio475038.PlaylistManager.";
	}

	/*
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets a client supply the playlist that a later SAVE or EXPAND action will use.
		Audio475038_PlaylistManager.currentPlaylist = playlist;
	}

	/*
	 *  Save the playlist to a file.
	 *  
	 *  @param playlist The playlist to be saved.
	 *  @param filename The name of the file
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		boolean saved = false;
		
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING below.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			// onDestroy checks for this status and leaves the loader alone while it writes.
			writeStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field with one wrapping the playlist means a later cancel
			// targets this save.
			loader = new Playlist.PlaylistLoader(playlist);			
	
			if(loader == null)
				return;
			
			try 
			{		
				loader.save(this, filename);
				// SAVED is written only after save returns without throwing, so an
				// IOException leaves SAVING until ERROR_SAVING replaces it.
				writeStatus(PlaylistStatus.SAVED);						
				Intent intent = new Intent();
            	intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
				// Receivers get only the filename; the saved playlist is still available from
				// getCurrentPlaylist.
				this.broadcaster.sendBroadcast(intent);
				saved = true;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		/* if we got here then something went wrong */
		if(!saved)
		{
			// Written before broadcastError because the broadcast copies the current status.
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
	 *    Writes the current PlaylistStatus to the preferences repository.
	 *    
	 *    Parameters:
	 *    -----------
	 *    status	The PlaylistStatus to be stored.
	 */
	private void writeStatus(PlaylistStatus status)
	{
		// Updated before the preferences write, so broadcastError and onDestroy see the new value
		// even if preferences are unavailable.
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences("com.dev.app.talal.madah.Audio475038.PlaylistManager", Context.MODE_PRIVATE);
		
		if(settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			
			if(settingsEditor != null)
			{
				settingsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call on another thread right after
				// this sees the new value.
				settingsEditor.commit();
			}
		}
	}

	/*
	 * Broadcast playlist errors
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
    	intent.setAction(getActionPrefix() + "broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status just written, so receivers can tell which operation failed.
    	intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null)
			intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		this.broadcaster.sendBroadcast(intent);
	}
	
	/*
	 * Called from client to obtain the current playlist object.
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status rather than the instance field, so it works without a running
		// service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{	
		super.onCreate();
		
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy()
    {
    	/* 
    	 * Cancel a running load (unless saving) and a running expansion.
    	 */
    	if(status != PlaylistStatus.SAVING)
    	{
    		// Setting the state directly marks the loader cancelled; while the status is SAVING
    		// this is skipped, so a running save is allowed to finish.
    		if(loader != null && (loader.isLoading() || loader.isSaving()))
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
		// A pending or running expansion is cancelled in every case, including while saving.
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
    	super.onDestroy();
    }
	
	@Override
    protected void onHandleIntent(Intent intent) 
    {
        if(intent != null) 
        {
            final String action = intent.getAction();
            
            if((getActionPrefix() + "action.LOAD").equals(action)) 
            {
        		// LOADING is stored before the filename is checked, so even a rejected request
        		// passes through LOADING.
        		writeStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
            	// Intents without this extra get a one-day limit of 86,400,000 ms;
            	// createLoadIntent sets 0 instead.
            	long maxAgeMilliSecs = intent.getLongExtra("com.dev.app.talal.madah.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            							86400000L);
	            
	            if(filename == null || "".equals(filename)) 
	            {
	            	writeStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	            else
	            {
	            	/* attempt to load the playlist */
	            	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

	        		// Any of three flags counts as a cancel: the CANCEL flag, a loader marked
	        		// cancelled, or an expander still marked cancelled from an earlier expansion.
	        		if(cancelled || (loader != null && loader.isCancelled()) 
	        				|| (expander != null && expander.isCancelled()))
	        		{
	                	writeStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	        		}
	        		else if(loadedPlaylist != null)
	            	{
	            		if(loadedPlaylist != null)
	            		{
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// currentPlaylist is replaced before the broadcast is sent, so
	                    	// receivers that call getCurrentPlaylist get the new playlist.
	                    	Audio475038_PlaylistManager.currentPlaylist = loadedPlaylist;
	                    	broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", 
	                    			filename);
	                    	broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", 
	                    			loadedPlaylist.id);
	
	                    	this.broadcaster.sendBroadcast(broadcastIntent);
	            		}
	            	} 
	            	else 
	                {
	                	// Reached for NOT_FOUND, ERROR_LOADING and STALE, and for a failed loader
	                	// that left the status at LOADING.
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.STATUS", this.status.name());
	                	broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
	                }
	            }
            }
            else if((getActionPrefix() + "action.EXPAND").equals(action))
            {
            	writeStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist, so a LOAD or setCurrentPlaylist must
				// have happened earlier.
				Playlist playlistToExpand = Audio475038_PlaylistManager.currentPlaylist;

				if(playlistToExpand == null)
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
	            	Playlist expanded = null;
					String playlistId = playlistToExpand.id;
	            	// The four resource ids default to 0 when absent, and getStringArray throws
	            	// Resources.NotFoundException for an id it cannot resolve, so callers must
	            	// supply every one.
	            	int filesResId = intent.getIntExtra(
	            					"com.dev.app.talal.madah.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra(
	            					"com.dev.app.talal.madah.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResId = intent.getIntExtra(
	            					"com.dev.app.talal.madah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra(
	            					"com.dev.app.talal.madah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dev.app.talal.madah.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
	
					// An empty filename turns saving off; a missing filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(
								"com.dev.app.talal.madah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
	
					// Checked before any work is done, so a cancel received earlier skips the
					// expansion entirely.
					if(cancelled)
					{
			        	writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistToExpand.id);
					}
					else if(playlistToExpand != null)
					{
						Resources res = getResources();
						
						if(res != null)
						{
							/* we need a new PlaylistExpander so that we can 
							 * potentially cancel the expansion 
							 */
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
																playlistToExpand.name);
							
							if(expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
	
								expander.description = playlistToExpand.description;
								expander.category = playlistToExpand.category;
								expander.author = playlistToExpand.author;
								expander.artwork = playlistToExpand.artwork;
								// The four arrays are passed in parallel; if nothing is built, for
								// example because getResources returned null, expanded stays null
								// and ends in ERROR_EXPANDING below.
								expanded = (expander.addTracks(files, titles, descriptions, trackTypes)).build();
							}
						}
					}
	
					if(cancelled)
					{
						/* the cancellation was already reported above */
					}
					else if(expander != null && expander.isCancelled())	/* check for cancellation */
					{
			        	// playlistId was taken before expanding, so the error names the playlist
			        	// that was being expanded.
			        	writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
					}
					else if(expanded != null)	/* got the expanded playlist */
		            {
		            	writeStatus(PlaylistStatus.EXPANDED);
		            	
		            	// AudioService is passed the expanded playlist, which keeps the id and
		            	// name of the one it replaces in currentPlaylist below.
		            	AudioService.onPlaylistExpanded(expanded);
		            	
	            		if(expanded != null)
	            		{
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// Replaced before the broadcast so receivers that read
	                    	// getCurrentPlaylist see the expanded version.
	                    	Audio475038_PlaylistManager.currentPlaylist = expanded;
	                    	broadcastIntent.putExtra("com.dev.app.talal.madah.PlaylistManager.extra.PLAYLIST_ID", 
	                    			expanded.id);
	                    	this.broadcaster.sendBroadcast(broadcastIntent);
	            		}
	
	            		/* should we save this new playlist? */
	                	if(saveAfterExpanding)
	                		savePlaylist(expanded, filename);
		            }
		            else 	/* error expanding playlist */
		            {
		            	writeStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
				}
            } 
            else if((getActionPrefix() + "action.SAVE").equals(action)) 
            {
            	// SAVING is written here and again in savePlaylist; a null currentPlaylist or
            	// filename ends in ERROR_SAVING.
            	writeStatus(PlaylistStatus.SAVING);
            	savePlaylist(Audio475038_PlaylistManager.currentPlaylist, 
            			intent.getStringExtra(
                    	 		"com.dev.app.talal.madah.PlaylistManager.extra.FILENAME"));
            } 
            else 
            if((getActionPrefix() + "action.CANCEL").equals(action)) 
            {
            	/* cancellation is handled in onStartCommand */
            }
        }
    }
	
	/*
	 * Handle a cancel request as soon as it arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if(intent != null) 
        {
            final String action = intent.getAction();
            // Runs on the main thread as the intent arrives, so a cancel takes effect while the
            // worker is still busy instead of waiting behind it in the queue.
            if((getActionPrefix() + "action.CANCEL").equals(action)) 
            {
            	cancelled = true;
        		if(loader != null)
        		{
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if(expander != null)
        		{
        			expander.cancel();
        		}
            	// Stopping the service leads to onDestroy, which also cancels an active loader or
            	// expander.
            	stopSelf();
            }
        }
        
        // Every intent is passed on to the superclass, which queues it for onHandleIntent; a
        // CANCEL that gets there does nothing.
        return super.onStartCommand(intent, flags, startId);
	}
}
