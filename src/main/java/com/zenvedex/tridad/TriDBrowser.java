/*
 * Wraps a native engine loaded through JNI, keeps the handle that init returns in
 * interfacePointer, and forwards size changes, touches, frames and string messages to it. The
 * constructor loads the library, works out the engine and resource paths, and copies bundled
 * assets and an optional zip package into the engine path. The first setViewSize creates the
 * engine on the calling thread and opens the start page. Messages sent from any other thread are
 * queued in delayedNotifyVector and replayed at the next draw on that thread. The other public
 * methods handle text bitmaps, MediaPlayer sounds keyed by integer id, HTTP transfers and image
 * decoding, and finalize sets nowFinishing so running transfers stop early.
 */
package com.zenvedex.tridad;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TriDBrowser {
	// constants

		// message types for communication with engine.
	private static final String SETWAITSCRIPT_MSGTYPE = "_SET_WAIT_SCRIPT";
	/**
	 * Each message type string is passed unchanged as msgType to notify; goToApp always sends the
	 * go-to-URL and loading-GUI messages as a pair, in that order.
	 */
	private static final String SETLOADINGGUIFILE_MSGTYPE = "_SET_LOADING_GUI_FILE";
	private static final String GOTOURL_MSGTYPE = "_GO_TO_URL";
	private static final String GOTOBACKGROUND_MSGTYPE = "_GO_TO_BACKGROUND";

		// constants
	private static final int BUFFER = 100 * 1024;
	/**
	 * lastSoundID starts at this value, so ordinary sounds get ids 1, 2, 3 and so on, and never
	 * take the background slot 0.
	 */
	private static final int BACKGROUND_MUSIC_ID = 0;
	/**
	 * notifyToAndroid matches this type itself and opens msg in a browser instead of passing it to
	 * the listener.
	 */
	private static final String SHOWWEB_MSGTYPE = "_SHOW_WEB_";

		// files to copy
	private static final String LOADING_GUI_FILE = "tridadloadingui.lua";

	public static final String ORIENTATION_MSGTYPE = "_SENSOR_ORIENTATION";
	public static final String ACCELERATION_MSGTYPE = "_SENSOR_ACCELERATION";
	
	/**
	 * When loadDirectly is false the library is not loaded here, and only the three common
	 * resources and any asset package are copied. If loading throws anything, the constructor
	 * returns before any field is set, so startPage stays null and setViewSize then never creates
	 * the engine.
	 */
	TriDBrowser(
			Context con,
			String assetPackageName,
			String strStartPage,
			String strArgument,
			OnNotifyListener listener,
			String enginePath,
			boolean useExternalPath,
			boolean loadDirectly
			) {
		Log.d("log", "TriDBrowser - creating.");
		
			// load the native engine
		try {
			if (loadDirectly) {
				Log.d("log", "TriDBrowser - loading engine directly.");
				System.loadLibrary("tridad");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "TriDBrowser - can not load engine [1].");
			return;
		}
		catch (StackOverflowError soe) {
			Log.e("error", "TriDBrowser - can not load engine [2]." + soe);
			return;
		}
		catch (Error err) {
			// System.loadLibrary reports a missing or unusable library as UnsatisfiedLinkError,
			// which is an Error, so that case lands in this catch and not in the Exception one.
			Log.e("error", "TriDBrowser - can not load engine [3]." + err);
			return;
		}
		catch (Throwable t) {
			Log.e("error", "TriDBrowser - can not load engine [4].");
			return;
		}
		
			// set members
		boolean bAssetPackageName = (assetPackageName != null && !assetPackageName.equals(""));
		// With no start page, startPage stays "" and no app is opened on the first setViewSize.
		boolean noStartPage = (strStartPage == null || strStartPage.equals(""));
		if (noStartPage) {
			Log.d("error", "TriDBrowser - no strStartPage.");
		}
		
		// A null argument becomes "" so that goToApp sends the bare start page with no quoted
		// argument.
		argument = strArgument;
		if (argument == null) {
			argument = "";
		}
		notifyListener = listener;
		interfacePointer = 0;
		textPaint = new Paint();
		soundMap = new HashMap<Integer, MediaPlayer>();
		pausedSoundMap = new HashMap<Integer, Integer>();
		delayedNotifyVector = new Vector<NotifyData>();
		lastSoundID = BACKGROUND_MUSIC_ID;
		// initPath must run before startPage is built because it sets path; for example, path
		// "/data/x", package "app.zip" and page "main.lua" give "/data/x/app.zip/main.lua".
		initPath(con, enginePath, useExternalPath);	// set path and externalPath
		startPage = ""; 
		if (noStartPage == false) {
			if (bAssetPackageName) {
				startPage = path + "/" + assetPackageName + "/" + strStartPage;				
			}
			else {
				startPage = strStartPage;
			}
		}
        // copyCommonResource and unzipCommonResources read this field rather than con, so they
        // have to stay below this assignment.
        context = con;
        initForDeviceLost = false;
        
            // init
        copyCommonResource("tridadcauly.lua", "tridadcauly.lua");
        // Each copy reads an asset by name and overwrites the file of the target name under path
        // on every construction; a missing asset or a failed write is only logged.
        copyCommonResource("tridadloadingui.lua", "tridadloadingui.lua");
        copyCommonResource("logo_total0.png", "logo_total0.png");
        
        if (loadDirectly) {
	        // These four scripts are stored under new names (tridcommon.lua becomes
	        // _TriDCommon.lua, for example), and only when the library was loaded here.
	        copyCommonResource("tridcommon.lua", "_TriDCommon.lua");
			copyCommonResource("triddynamicdata.lua", "_TriDDynamicData.lua");
			copyCommonResource("tridstartup.lua", "_TriDStartup.lua");
			copyCommonResource("json.lua", "json.lua");
        }
		if (bAssetPackageName) {
        	// The package asset is treated as a zip archive and extracted into
        	// path/<assetPackageName>/, the same folder a package start page points into.
        	unzipCommonResources(assetPackageName);			
        }
	}
	
    /**
     * The first call creates the engine and then sends the wait script before goToApp, so the
     * loading GUI is set before the start page opens. Later calls only resize, after first sending
     * any pending device-lost recovery.
     */
    public void setViewSize(int width, int height) {
    	if (startPage == null) { return; }
    	if (interfacePointer == 0) {
			// This is recorded before any notifyMessage call; with the initial -1, which no real
			// thread id equals, these setup messages would be queued instead of sent at once.
			createdThreadID = Thread.currentThread().getId();
	    	interfacePointer = init(path, externalPath, width, height, "", "");
	    	notifyMessage(
	    			SETWAITSCRIPT_MSGTYPE,
	    			path + "/" + LOADING_GUI_FILE);
	    	if (startPage.equals("") == false) {
	    		goToApp(startPage, argument);
	    	}
    	}
    	else {
    		// This runs before setSize, so the engine receives _DEVICE_LOST "false" before it
    		// receives the new size.
    		initFordeviceLostBody();
    		setSize(interfacePointer, width, height);
    	}
    }
    
	/**
	 * Sends _DEVICE_LOST "true"; the matching "false" is sent by the next setViewSize once
	 * initFordeviceLost has set the flag.
	 */
	public void deviceLost() {
		if (interfacePointer != 0) {
			if (showLog) {
				Log.d("log", "deviceLost");
			}
			notifyMessage("_DEVICE_LOST", "true");
		}
	}
	
	/**
	 * The flag is only set once the engine exists, so a call made before the first setViewSize has
	 * no effect.
	 */
	public void initFordeviceLost() {
		if (interfacePointer != 0) { 
			initForDeviceLost = true;
		}
	}
	
	/**
	 * Does nothing until the engine exists. Sounds are paused before the background notice, and
	 * resuming restarts only the ids that pauseAllSounds recorded.
	 */
	public void pause(boolean pause) {
		if (interfacePointer == 0) { return; }
		if (pause) {
			pauseAllSounds();
			notifyMessage(GOTOBACKGROUND_MSGTYPE, "true");
		}
		else {
			resumeAllSounds();
			notifyMessage(GOTOBACKGROUND_MSGTYPE, "false");
		}
	}
	
	/**
	 * With an argument, the URL is quoted and the argument follows after a space; appURL
	 * "a/main.lua" with argument "x=1" gives "\"a/main.lua\" x=1".
	 */
	public void goToApp(String appURL, String argument) {
		String message = appURL;
		if (argument != null && argument.equals("") == false) {
			message = "\"" + appURL + "\" " + argument;			
		}
		notifyMessage(GOTOURL_MSGTYPE, message);
		
		notifyMessage(
				SETLOADINGGUIFILE_MSGTYPE,
				path + "/" + LOADING_GUI_FILE);
	}
    
	/**
	 * Queued messages are sent before run so the engine sees them in this frame. A call from the
	 * wrong thread is only logged and still goes ahead.
	 */
	public void draw() {
		if (createdThreadID != Thread.currentThread().getId()) {
			Log.d("error", "TriDBrowser.draw - can not run in other thread.");
		}
		processNotifyMessages();
		run(interfacePointer);
	}
	
	public void sendTouchMessage(int wndMsg, long wParam, long lParam) {		
		if (createdThreadID != Thread.currentThread().getId()) {
			Log.d("error", "TriDBrowser.sendTouchMessage - can not run in other thread.");
		}
		touchMessage(interfacePointer, wndMsg, wParam, lParam);		
	}
	
	/**
	 * On the thread that created the engine, this calls notify directly and returns its result. On
	 * any other thread the message is queued and 0 is returned, so a caller cannot tell a queued
	 * message from a real 0.
	 */
	public int notifyMessage(String msgType, String msg) {
		if (createdThreadID != Thread.currentThread().getId()) {
			NotifyData newData = new NotifyData(msgType, msg);
			synchronized (delayedNotifyVector) {
				delayedNotifyVector.add(newData);				
			}
			return 0;
		}
		return notify(interfacePointer, msgType, msg);
	}
	
	/**
	 * The queue is copied and cleared under the lock, and the copies are sent outside it, so other
	 * threads can keep queuing while the engine handles messages. Anything queued meanwhile waits
	 * for the next draw. Replay goes through notifyMessage, so on a thread other than the creating
	 * one the messages are simply queued again.
	 */
	private void processNotifyMessages() {
		synchronized (delayedNotifyVector) {
			if (delayedNotifyVector.size() == 0) {
				return;
			}
		}
		
		Vector<NotifyData> copiedDataList = new Vector<NotifyData>();
		synchronized (delayedNotifyVector) {
			Iterator<NotifyData> iter = delayedNotifyVector.iterator();
			while (iter.hasNext()) {
				NotifyData d = iter.next();				
				copiedDataList.add(new NotifyData(d.msgType, d.msgData));
			}
			delayedNotifyVector.clear();
		}
		
		Iterator<NotifyData> iter = copiedDataList.iterator();
		while (iter.hasNext()) {
			NotifyData d = iter.next();
			notifyMessage(d.msgType, d.msgData);
		}
		copiedDataList.clear();
	}
    
    /**
     * Runs on the finalizer thread. nowFinishing is set before uninit so that download and upload
     * loops on other threads stop reading; uninit is called even when interfacePointer is still 0.
     */
    @Override
    protected void finalize() throws Throwable {
    	Log.d("TriDBrowser", "TriDBrowser - finalize start. " + this);
    	nowFinishing = true;
    	uninit(interfacePointer);
    	
    	Log.d("TriDBrowser", "TriDBrowser - finalize ok. " + this);
    	super.finalize();
    }
    
    // private members
    private void initPath(Context context, String enginePath, boolean useExternalPath) {
        path = enginePath;
        String name = context.getPackageName();
        if (useExternalPath) {
	        File extSt = Environment.getExternalStorageDirectory();
	        externalPath = extSt.getAbsolutePath() + "/" + name + "/resource/";
        }
        else {
            externalPath = context.getFilesDir().getAbsolutePath() + "/resource/";        	
        }
        
        new File(externalPath).mkdirs();
    }
    
    /**
     * The flag is cleared before the message is sent, so each initFordeviceLost leads to exactly
     * one "false" notice.
     */
    private void initFordeviceLostBody() {
    	if (initForDeviceLost) {
    		if (showLog) {
    			Log.d("initFordeviceLostBody", "initFordeviceLostBody");
    		}
	    	initForDeviceLost = false;
			notifyMessage("_DEVICE_LOST", "false");
		}
    }
    
    private void copyCommonResource(String fileName, String targetName) {
    	try {
        	AssetManager am = context.getAssets();
        	InputStream is = am.open(fileName);
            BufferedInputStream bis = new BufferedInputStream(is, BUFFER);
            
            // targetName is joined to path with "/", so path must already be a directory that can
            // be written to.
            String location = path + "/";

            int count;
            byte data[] = new byte[BUFFER];

            FileOutputStream fos = new FileOutputStream(location + targetName);
            BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
            while ((count = bis.read(data, 0, BUFFER)) != -1) {
                dest.write(data, 0, count);
            }
            dest.flush();
            dest.close();
            bis.close();
        } catch (Exception e) {
        	e.printStackTrace();
            Log.d("error", "can not copy common files.");
        }
    }
    
    /**
     * Opens the asset named by the package and extracts it into a folder of the same name under
     * path; errors are only logged.
     */
    private void unzipCommonResources(String assetPackageName) {
    	try {
	    	AssetManager am = context.getAssets();
	    	InputStream is = am.open(assetPackageName);
	    	unzipFile(is, path, assetPackageName);
    	}
    	catch (Exception e) {
        	e.printStackTrace();
            Log.e("error", "unzipCommonResources - can not unzip common files.");
        }
    }
    
    /**
     * Returns false on any exception, and entries written before the failure stay on disk. With
     * folder null, entries go straight under path.
     */
    public static boolean unzipFile(InputStream is, String path, String folder) {
    	try {
	    	ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFFER));
	    	ZipEntry entry;
	    	
	    	String location = path + "/";
	    	if (folder != null) {
	    		location += folder + "/";
	    		File f = new File(location);
	    		f.mkdirs();
	    	}
	    		
	    	BufferedOutputStream dest = null;
	    	File baseDir = new File(location);
	    	
	    	while ((entry = zis.getNextEntry()) != null) {
	    		System.out.println("Extracting: " + entry);
	    		String zippingPath = entry.getName();
	    		
	    		// Names are compared after canonicalization, so an entry such as "../x" that
	    		// resolves outside the target folder is skipped and logged, and extraction goes
	    		// on.
	    		if (!isInsideFolder(baseDir, new File(location + zippingPath))) {
	    			Log.e("error", "unzipFile - entry outside of target folder: " + zippingPath);
	    			continue;
	    		}
	    		 
	    		if (entry.isDirectory()) {
	    			File f = new File(location + zippingPath);
	    			f.mkdirs();
	    		}
	    		else {
		    		int count;
		    		byte data[] = new byte[BUFFER];
		            // write the files to the disk
		            new File(location + zippingPath).getParentFile().mkdirs();
		            FileOutputStream fos = new FileOutputStream(location + zippingPath);
		            dest = new BufferedOutputStream(fos, BUFFER);
		            while ((count = zis.read(data, 0, BUFFER)) != -1) {
		               dest.write(data, 0, count);
		               // Thread.sleep can throw InterruptedException; the outer catch then turns
		               // it into a false result, with the current file left partly written.
		               Thread.sleep(0);
		            }
		            dest.flush();
		            dest.close();
	    		}
	    	}
	    	zis.close();    	
	    	
	    	return true;
    	}
    	catch (Exception e) {
        	e.printStackTrace();
            Log.e("error", "unzipFile - can not unzip files.");        	
            return false;
        }    	
    }
    
    /**
     * The separator is added before the prefix test. With base "/data/app", the target
     * "/data/app2/x" fails against "/data/app/", whereas a bare "/data/app" prefix would accept
     * it.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
    	String basePath = base.getCanonicalPath();
    	String targetPath = target.getCanonicalPath();
    	if (targetPath.equals(basePath)) {
    		return true;
    	}
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	return targetPath.startsWith(prefix);
    }
    
    /**
     * The long returned by init is stored in interfacePointer and passed back as the first
     * argument of every other native call.
     */
    private native long init(String path, String externalPath, int width, int height, String extraName, String extraValue);
    private native void setSize(long pointer, int width, int height);
    private native void touchMessage(long pointer, int wndMsg, long wParam, long lParam);
    private native void run(long pointer);
    private native int notify(long pointer, String msgType, String msg);
    private native void uninit(long pointer);
    public native static int getVersion();
    
        // canvas interfaces
    public void setFont(String fontName, int fontSize, int fontStyle) {
    	Typeface newFont;
    	if (fontName.equalsIgnoreCase("sans")) {
    		newFont = Typeface.create(Typeface.SANS_SERIF, fontStyle);
    	}
        else if (fontName.equalsIgnoreCase("serif")) {
    		newFont = Typeface.create(Typeface.SERIF, fontStyle);
    	}
        else if (fontName.equalsIgnoreCase("monospace")) {
    		newFont = Typeface.create(Typeface.MONOSPACE, fontStyle);
    	}
        else {
    		newFont = Typeface.create(Typeface.SANS_SERIF, fontStyle);
        }
    	textPaint.setTypeface(newFont);
    	textPaint.setTextSize(fontSize);
    	textPaint.setAntiAlias(true);
    	textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * size needs at least two entries. The width is the measured width truncated, and the height
     * is the font spacing plus 1, rounded up; a spacing of 18.4 gives 20.
     */
    public void getStringSize(String text, int[] size) {
    	float width = textPaint.measureText(text);
    	size[0] = (int)width;
    	size[1] = (int)Math.ceil(textPaint.getFontSpacing() + 1);
    }
    
    /**
     * Must be called before fillRect, drawText and getPixels, which use textCanvas and textBitmap;
     * each call replaces the previous bitmap with a fully transparent one.
     */
    public void createTextBitmap(int w, int h) {
    	textBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    	textCanvas = new Canvas(textBitmap);
    	textBitmap.eraseColor(Color.TRANSPARENT);
    }
    
    /**
     * SRC mode replaces the pixels, alpha included, instead of blending, so a transparent color
     * clears the rectangle.
     */
    public void fillRect(int left, int top, int right, int bottom, int color) {
    	Paint fillPaint = new Paint();
    	fillPaint.setColor(color);
    	PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    	fillPaint.setXfermode(mode);
    	textCanvas.drawRect(left, top, right, bottom, fillPaint);
    }
    
    /**
     * The font spacing is added to y, so y acts as the top of the line; y 0 with spacing 20 draws
     * on baseline 20.
     */
    public void drawText(String text, int x, int y, int color) {
    	textPaint.setColor(color);
    	float space = textPaint.getFontSpacing();
    	textCanvas.drawText(text, x, y + space, textPaint);
    }

    /**
     * Copies the top-left w by h area. Rows in pixels are spaced by the bitmap's full width, so
     * the array needs room for that stride.
     */
    public void getPixels(int w, int h, int[] pixels) {
    	textBitmap.getPixels(pixels, 0, textBitmap.getWidth(), 0, 0, w, h);
    }
    
    /**
     * Bitmap.createBitmap needs pixels to hold at least w*h ARGB values.
     */
    public void createTemporaryBitmap(int w, int h, int[] pixels) {
    	tempBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * A background sound releases any earlier player in slot 0 and takes its place; any other
     * sound gets a new id. The id is returned and the player stays in soundMap even if opening or
     * preparing fails, and resetSound can release it.
     */
    public int playSound(String filePath, float volume, boolean loop, boolean backGround) {
    	int soundID = -1;
    	MediaPlayer mediaPlayer = null;
    	
    	if (backGround) {
    		soundID = BACKGROUND_MUSIC_ID;
    		mediaPlayer = soundMap.get(soundID);
    		if (mediaPlayer != null) {
    			mediaPlayer.release();
    			mediaPlayer = null;
    		}
	    	mediaPlayer = new MediaPlayer();
	    	soundMap.put(soundID, mediaPlayer);
    	}
    	else {
	    	soundID = ++lastSoundID;
	    	mediaPlayer = new MediaPlayer();
	    	soundMap.put(soundID, mediaPlayer);
    	}
    	
    	try {
    		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		// The file is handed over by descriptor, and the stream is closed once setDataSource
    		// has taken it; prepare blocks until the player is ready.
    		FileInputStream fis = new FileInputStream(filePath);
    		FileDescriptor fd = fis.getFD();
	    	mediaPlayer.setDataSource(fd);
	    	fis.close();
	    	mediaPlayer.prepare();
	    	mediaPlayer.setLooping(loop);
	    	mediaPlayer.setVolume(volume, volume);
	    	mediaPlayer.start();
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    	
    	return soundID;
    }
    
    /**
     * Pauses rather than stops, so playSoundByID can go on from the returned position in
     * milliseconds; an unknown id returns 0.
     */
    public int stopSound(int id) {
    	MediaPlayer mediaPlayer = soundMap.get(id);
    	if (mediaPlayer != null) {
    		mediaPlayer.pause();
    		return mediaPlayer.getCurrentPosition();
    	}
    	return 0;
    }
    
    /**
     * Only starts a player that exists and is not already playing, after seeking to position.
     */
    public void playSoundByID(int id, float volume, int position) {
    	MediaPlayer mediaPlayer = soundMap.get(id);
    	if (mediaPlayer != null && mediaPlayer.isPlaying() == false) {
    		mediaPlayer.setVolume(volume, volume);
    		mediaPlayer.seekTo(position);
	       	mediaPlayer.start();
    	}
    	else {
    		Log.d("Warning", "playSoundByID - can not find mediaPlayer, nor mediaPlayer is not playing.");
    	}
    }
    
    /**
     * Id -1 sets the device media stream volume, scaled from a 0 to 1 fraction; with volume 0.5
     * and a maximum of 15, (int)7.5 gives 7. Any other id sets only that player.
     */
    public void setVolume(int id, float volume) {
    	if (id == -1) {
    		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	        if (mAudioManager != null) {
	        	int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(volume * maxVolume), 0);
	        }
    	}
    	else {
	    	MediaPlayer mediaPlayer = soundMap.get(id);
	    	if (mediaPlayer != null) {
	    		mediaPlayer.setVolume(volume, volume);
	    	}
    	}
    }
    
    /**
     * The id is removed from soundMap, and since lastSoundID only grows, an ordinary id is never
     * handed out again.
     */
    public void resetSound(int id) {
    	MediaPlayer mediaPlayer = soundMap.get(id);
    	if (mediaPlayer != null) {
    		mediaPlayer.release();
    		mediaPlayer = null;
    		soundMap.remove(id);
    	}
    }
    
    /**
     * Only players that are playing at this moment are recorded, so sounds already paused by
     * stopSound stay paused after resume.
     */
    private void pauseAllSounds() {
    	try {
	    	if (showLog) {
	    		Log.d("inform", "pauseAllSounds - 1");
	    	}
	    	
	    	Iterator<Integer> iter = soundMap.keySet().iterator();
	    		while(iter.hasNext()) {
		    		Integer id=iter.next();
		    		MediaPlayer mediaPlayer = soundMap.get(id);
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						if (showLog) {
							Log.d("inform", "pause " + id);
						}
						pausedSoundMap.put(id, id);
						mediaPlayer.pause();
					}
				}

	    	if (showLog) {
	    		Log.d("inform", "pauseAllSounds - 2");
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
            Log.e("error", "pauseAllSounds - [1].");
    	}
    	catch (StackOverflowError soe) {
			Log.e("error", "pauseAllSounds - [2]." + soe);
			
			return;
		}
		catch (Error err) {
			Log.e("error", "pauseAllSounds - [3]." + err);
			return;
		}
		catch (Throwable t) {
			Log.e("error", "pauseAllSounds - [4].");
			return;
		}
    }
    
    /**
     * Ids released in the meantime are skipped because soundMap no longer holds them; the record
     * is cleared afterwards in every case that does not throw.
     */
    private void resumeAllSounds() {
    	try {
	    	if (showLog) {
	    		Log.d("inform", "resumeAllSounds - 1");
	    	}
	    	Iterator<Integer> iter = pausedSoundMap.keySet().iterator();
	    		while(iter.hasNext()) {
		    		Integer id=iter.next();
		    		MediaPlayer mediaPlayer = soundMap.get(id);
					if (mediaPlayer != null && mediaPlayer.isPlaying() == false) {
						if (showLog) {
							Log.d("inform", "resume " + id);
						}
						mediaPlayer.start();
					}
				}
			
	    	pausedSoundMap.clear();
	    	if (showLog) {
		    	Log.d("inform", "resumeAllSounds - 2");
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
            Log.e("error", "resumeAllSounds - [1].");
    	}
    	catch (StackOverflowError soe) {
			Log.e("error", "resumeAllSounds - [2]." + soe);
			
			return;
		}
		catch (Error err) {
			Log.e("error", "resumeAllSounds - [3]." + err);
			return;
		}
		catch (Throwable t) {
			Log.e("error", "resumeAllSounds - [4].");
			return;
		}
    }
    
    /**
     * Returns the listener's result when there is a listener, and 0 in every other case, including
     * the browser case.
     */
    public int notifyToAndroid(String msgType, String msg) {
    	if (msgType.equals(SHOWWEB_MSGTYPE)) {
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.addCategory(Intent.CATEGORY_BROWSABLE);
    		intent.setData(Uri.parse(msg));
    		context.startActivity(intent);    		
    		if (showLog) {
    			Log.d("notifyToAndroid", "SHOWWEB_MSGTYPE:" + msg);
    		}
    		return 0;
    	}
    	else if (notifyListener != null) {
			return notifyListener.onNotify(msgType, msg);
		}
    	else {
    		if (showLog) {
	    		Log.d("notifyToAndroid", "no listener");
    		}
    	}
    	return 0;
    }
    
    // private variables
    private String path;
    private String externalPath;
    /**
     * 0 means the engine has not been created yet; setViewSize, deviceLost, initFordeviceLost and
     * pause all test for it.
     */
    private long interfacePointer;
    private Paint textPaint;
    private Bitmap textBitmap;
    private Bitmap tempBitmap;
    private Canvas textCanvas;
    private HashMap<Integer, MediaPlayer> soundMap;
    private HashMap<Integer, Integer> pausedSoundMap;
    private int lastSoundID;
    private Context context;	
    private String startPage;
    private String argument;
    /**
     * Set only by finalize; getHttpFile and sendHttpData check it between reads and give up when
     * it is set.
     */
    private boolean nowFinishing = false;
    private boolean initForDeviceLost;
    /**
     * -1 until the first setViewSize, so until then notifyMessage queues every message.
     */
    private long createdThreadID = -1;
    
    private OnNotifyListener notifyListener = null;
    
    
    private class NotifyData {
    	public String msgType;
    	public String msgData;
    	
    	public NotifyData(String t, String d) {
    		msgType = t;
    		msgData = d;
    	}
    }
    /**
     * Used as its own lock by notifyMessage and processNotifyMessages.
     */
    private Vector<NotifyData> delayedNotifyVector;
    
    
    /**
     * Rebuilding the URL with the multi-argument URI constructor quotes characters that are not
     * allowed, so a space becomes %20. The body is written to local plus ".tmp" and renamed when
     * done, so local appears only after a full download. Returns 0, or -1 on a non-200 status or
     * any exception.
     */
    public static int downloadFile(String url, String local) {
		int result = 0;
		
		BufferedOutputStream out = null;
		try {
			Uri parsedURI = Uri.parse(url);
			URI uri = new URI(parsedURI.getScheme(), parsedURI.getAuthority(), 
					parsedURI.getPath(), parsedURI.getQuery(), parsedURI.getFragment());
			String encodedURL= uri.toString();
			if (encodedURL.equals(url) == false) {
				Log.d("log", "downloadFile - " + encodedURL);
			}
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(encodedURL);
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			
			if (code != HttpStatus.SC_OK) {
				Log.d("TriDBrowser", "downloadFile - " + encodedURL + "[" + code + "]");
				return -1;
			}
			
			InputStream is = response.getEntity().getContent();
			
			String localTempPath = local + ".tmp";
			int SIZE = 32 * 1024;
			out = new BufferedOutputStream(
					new FileOutputStream(localTempPath), SIZE);
			byte[] bytes = new byte[SIZE];
			int numRead = 0;
		    while ((numRead = is.read(bytes, 0, SIZE)) > 0) {
		       out.write(bytes, 0, numRead);
		       Thread.sleep(0);
		    }
			out.close();
			out = null;
			is.close();
			new File(localTempPath).renameTo(new File(local));
		}
		catch (Exception e) {
			e.printStackTrace();
			result = -1;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}
    
    /**
     * Works like downloadFile, but the temporary name carries the current time, and reading stops
     * once nowFinishing is set; the request is then aborted, the partial file deleted and -1
     * returned.
     */
    public int getHttpFile(String url, String local) {
		int result = 0;
		
		BufferedOutputStream out = null;
		try {
			Uri parsedURI = Uri.parse(url);
			URI uri = new URI(parsedURI.getScheme(), parsedURI.getAuthority(), 
					parsedURI.getPath(), parsedURI.getQuery(), parsedURI.getFragment());
			String encodedURL= uri.toString();
			if (encodedURL.equals(url) == false) {
				if (showLog) {
					Log.d("log", "getHttpFile - " + encodedURL);
				}
			}
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(encodedURL);
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			
			if (code != HttpStatus.SC_OK) {
				Log.d("TriDBrowser", "getHttpFile - " + encodedURL + "[" + code + "]");
				return -1;
			}
			
			long time = System.currentTimeMillis();
			InputStream is = response.getEntity().getContent();
			
			String localTempPath = local + ".tmp" + time;
			int SIZE = 32 * 1024;
			out = new BufferedOutputStream(
					new FileOutputStream(localTempPath), SIZE);
			byte[] bytes = new byte[SIZE];
			int numRead = 0;
			int totalRead = 0;
		    while ((!nowFinishing) && (numRead = is.read(bytes, 0, SIZE)) > 0) {
		       out.write(bytes, 0, numRead);
		       totalRead += numRead;
		    }
			out.close();
			out = null;
			if (nowFinishing) {
				request.abort();
				boolean deletionResult = new File(localTempPath).delete();
				Log.d("TriDBrowser", "getHttpFile - now finishing : " + encodedURL + " : " + totalRead + " : " + deletionResult);
				return -1;
			}
			is.close();
			new File(localTempPath).renameTo(new File(local));
		}
		catch (Exception e) {
			e.printStackTrace();
			result = -1;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}    
    
    
    /**
     * With a non-empty uploadFilePath it sends a multipart POST over HttpURLConnection; otherwise
     * a form POST through HttpClient. wait, in milliseconds and 10000 when 0 or less, sets the
     * HttpClient connection and read timeouts. Returns the response body, or null on failure, on a
     * non-200 form reply or when finishing.
     */
    public String sendHttpData(String url, String data, int wait, String uploadFilePath, String uploadFileName, String postVarName) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
            InputStream is = null;
            int waitTime = 10000;
            if (wait > 0) {
            	waitTime = wait; 
            }
            HttpParams httpParameters = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, waitTime);
            HttpConnectionParams.setSoTimeout(httpParameters, waitTime);
			if (showLog) {
				Log.d("sendHttpData", "sendHttpData1 - " + url);
			}

            // uploadFilePath and postVarName must not be null; a null there throws, the catch logs
            // it, and null is returned.
            if (uploadFilePath.equals("") == false) {
            	File file = new File(uploadFilePath);
            	if (file.exists() == false) {
            		Log.e("error", "sendHttpData - no file data.." + uploadFilePath);
            		return null;
            	}
    	        URL connectURL = new URL(url);
    	        HttpURLConnection conn = (HttpURLConnection)connectURL.openConnection();
    	        String lineEnd = "\r\n";
    	        String twoHyphens = "--";
    	        String boundary = "_pup_Xu02=$";
    	        String contentType ="multipart/form-data; boundary="+boundary;
    	        conn.setDoInput(true);
    	        conn.setDoOutput(true);
    	        conn.setUseCaches(false);
    	        conn.setRequestMethod("POST");
    	        conn.setRequestProperty("Content-Type", contentType);
    	        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
    	        dos.writeBytes(twoHyphens+boundary+lineEnd);
    	        // The body has two parts: a field named postVarName holding data, then a field
    	        // "file1" with the file's bytes under uploadFileName.
    	        dos.writeBytes("Content-Disposition: form-data; name=\"" + postVarName + "\"" + lineEnd + lineEnd + data + lineEnd
    	                      +twoHyphens+boundary+lineEnd+"Content-Disposition: form-data; name=" + "\"file1\"" + "; filename=" + "\"" + uploadFileName+"\""+lineEnd+"Content-Type: application/octet-stream"+lineEnd+lineEnd);
    	        FileInputStream fileInputStream = new FileInputStream(file);
    	        int bytesAvailable = fileInputStream.available();
    	        int maxBufferSize = 32 * 1024;
    	        // The chunk size follows available(), capped at 32 KB; once it reaches 0 the read
    	        // returns 0 and the loop ends.
    	        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
    	        byte[] buffer = new byte[bufferSize];
    	   
    	        int bytesRead = fileInputStream.read(buffer, 0,bufferSize);
    	        while ((bytesRead > 0) && (!nowFinishing)) {
    	           dos.write(buffer, 0, bytesRead);
    	           bytesAvailable = fileInputStream.available();
    	           bufferSize = Math.min(bytesAvailable,maxBufferSize);
    	           bytesRead = fileInputStream.read(buffer, 0, bufferSize);
    	        }
    	        fileInputStream.close();
    	        if (nowFinishing) {
    	        	conn.disconnect();
    	        	if (showLog) {
    	        		Log.d("TriDBrowser", "sendHttpData - now finishing1 : " + url);
    	        	}
    	        	return null;
    	        }
    	        dos.writeBytes(lineEnd);
    	        dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
    	        dos.flush();
    	        is = conn.getInputStream();
            }
            else {
				HttpPost httppost = new HttpPost(url);
				
				httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
				String postData = null;
				// With an empty postVarName, data is the whole body; otherwise the body is
				// "name=data", with data sent as given.
				if (postVarName.equals("")) {
					postData = data;
				}
				else {
					postData = postVarName + "=" + data;
				}
				StringEntity entity = new StringEntity(postData);
				httppost.setEntity(entity);
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				
				if (code != HttpStatus.SC_OK) {
					if (showLog) {
						Log.d("log", "sendHttpData - " + url + "[" + code + "]");
					}
					return null;
				}
				is = response.getEntity().getContent();
            }
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
		
    	    StringBuilder responseString = new StringBuilder();
    	    String line;
    	    // readLine drops line endings, so a reply of several lines comes back joined into one
    	    // string.
    	    while ((!nowFinishing) && (line = in.readLine()) != null) {
    	        responseString.append(line);
    	    }
    	    in.close();
    	    if (nowFinishing) {
    	    	if (showLog) {
    	    		Log.d("TriDBrowser", "sendHttpData - now finishing2 : " + url);
    	    	}
    	    	return null;
    	    }
			if (showLog) {
				Log.d("sendHttpData", "response : " + responseString.toString());
			}
    	    result = responseString.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
    
    /**
     * Only the header is decoded, so no pixels are allocated; if decoding fails, Android sets both
     * sizes to -1.
     */
    public static void getImageSize(String imagePath, int[] size) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(imagePath, options);
    	size[0] = options.outWidth;
    	size[1] = options.outHeight;
    }
    
    /**
     * pixels must hold width*height entries. It returns 1 when the image has an alpha channel,
     * otherwise 0. It returns -1, leaving pixels unchanged, when the file cannot be decoded.
     */
    public static int getImagePixels(String imagePath, int[] pixels) {
    	Bitmap src = BitmapFactory.decodeFile(imagePath);
    	if (src == null) {
    		return -1;
    	}
    	src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		if (src.hasAlpha()) {
    		return 1;
    	}
    	else {
    		return 0;
    	}
    }
    
    /**
     * Controls only the debug logs; error logs and some warnings are written either way.
     */
    private boolean showLog = false;
    
	public void enableLog(boolean on) {
		showLog = on;		
	}
}
