/*
 * Loads thumbnail bitmaps for image views or for Android Messages, serving them from an in-memory
 * LRU cache, then a file cache on disk, then an HTTP download. On a memory-cache miss a request is
 * pushed onto one of two stacks. A single low-priority worker thread, started on the first push,
 * pops them newest first, preferring messages over views. Results return by sending the Message
 * with the bitmap in obj, or by posting a BitmapDisplayer that sets the view's image. The HTTP
 * client, queues and lock are static, so every instance shares them and each new instance replaces
 * them.
 */
package com.vallenex.android.cachers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.utils.ItvLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageCacher {

	private static final String TAG = ImageCacher.class.getSimpleName();

	/**
	 * Byte budget, because sizeOf counts bitmap bytes: 4 * 1024 * 1024 = 4,194,304 bytes, so one
	 * 1280x720 bitmap at 4 bytes per pixel (3,686,400 bytes) nearly fills it.
	 */
	private static final int		CACHE_SIZE = 4 * 1024 * 1024;
	private static Bitmap			bitmap;

    /**
     * Created during class initialisation, so it posts to the looper of the thread that first
     * loads ImageCacher, where BitmapDisplayer touches views.
     */
    private static Handler imgDisplayerHandler = new Handler();

	private LruCache<String, Bitmap> bitmapCache;
	private File					cacheDir;
	/**
	 * Created with the instance but started only by queueImage while still in state NEW.
	 */
	private Thread 					imageLoaderThread = new Thread(new ImageQueueManager());
	private static DefaultHttpClient httpClient;
	private static ImageQueue		imageQueue;
	private static MessageQueue		messageQueue;
	/**
	 * Monitor the worker waits on while both stacks are empty; both queueImage methods notify it
	 * after pushing.
	 */
	private static Object			cacherLock;

	private class BitmapDisplayer implements Runnable
	{
		Bitmap 		bitmap;
		ImageView 	imageView;
		String		url;

		public BitmapDisplayer(Bitmap bitmap, ImageView imageView, String url) {
			super();
			this.bitmap = bitmap;
			this.imageView = imageView;
			this.url = url;
		}

		@Override
		public void run() {
			if (bitmap != null) {
				View focus = null;
				// The grandparent's focused child is captured before the image changes and
				// re-requested afterwards.
				if (this.imageView != null && this.imageView.getParent() != null && this.imageView.getParent().getParent() != null) {
					focus = ((ViewGroup)this.imageView.getParent().getParent()).findFocus();
				}
				try {
					// The tag holds the URL most recently requested for this view; if the view has
					// since been given another URL, this stale bitmap is dropped. A missing tag or
					// null view lands in the catch.
					if (((String) this.imageView.getTag()).equals(this.url)) {
						this.imageView.setImageBitmap(this.bitmap);
						if (this.imageView.getVisibility() == View.INVISIBLE) {
							this.imageView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception ex) {
					ItvLog.d(TAG, ex.toString());
				}
				if (focus != null) {
					focus.requestFocus();
				}
			}

		}
	}

	private class ImageQueueManager implements Runnable{
		@Override
		public void run() {
			try {
				Message msg;
				ImageRef imageToLoad;
				Bitmap bmp;
				while(true)
				{
					// Emptiness check and wait share cacherLock with the notify in queueImage, so
					// a push made between them still wakes the worker.
					synchronized (ImageCacher.cacherLock) {
						if(ImageCacher.imageQueue.imageRefs.size() == 0 && ImageCacher.messageQueue.messages.size() == 0)
						{
							ItvLog.d(TAG, "Cacher thread locked");
							ImageCacher.cacherLock.wait();
							ItvLog.d(TAG, "Cacher thread unlocked");
						}
					}
					// Messages are served before view requests, and each branch pops the newest
					// entry, so requests are handled last in, first out.
					if (ImageCacher.messageQueue.messages.size() != 0){
						synchronized (ImageCacher.messageQueue.messages) {
							msg = ImageCacher.messageQueue.messages.pop();
						}
						// arg2 of 0 means the disk cache is read and written; any other value
						// downloads. The same Message goes back with obj changed from the URL to
						// the bitmap, or to null on failure.
						bmp = getBitmap((String) msg.obj, msg.arg2 == 0);
						if(bmp!=null){
							ImageCacher.this.bitmapCache.put((String) msg.obj, bmp);
						}
						msg.obj = bmp;
						msg.sendToTarget();
					} else if (ImageCacher.imageQueue.imageRefs.size() != 0){
						synchronized (ImageCacher.imageQueue.imageRefs) {
							imageToLoad = ImageCacher.imageQueue.imageRefs.pop();
						}
						// View requests always use the disk cache.
						bmp = getBitmap(imageToLoad.url, true);
						if(bmp!=null){
							ImageCacher.this.bitmapCache.put(imageToLoad.url, bmp);
						}
						BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.imageView, imageToLoad.url);
						imgDisplayerHandler.post(bmpDisplayer);
					}
					// Checked once per pass; an interrupt during wait also throws, and either way
					// the thread ends silently.
					if (Thread.interrupted()) {
					    throw new InterruptedException();
					}
				}
			} catch(InterruptedException e) {
			}
		}
	}

	private class MessageQueue
	{
		private Stack<Message> messages = new Stack<Message>();
	}

	private class ImageQueue
	{
		private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

		/**
		 * Drops every pending request for the given view so only its newest URL gets loaded; i
		 * advances only when nothing was removed, because remove shifts later entries down.
		 */
		public void Clean(ImageView view)
		{
			int i = 0;
			while(i < imageRefs.size())
			{
				try {
					if(imageRefs.get(i).imageView == view)
						imageRefs.remove(i);
					else i++;
				} catch(Exception e) {}
			}
		}
	}

	private class ImageRef
	{
		public String 		url;
		public ImageView	imageView;

		public ImageRef(String u, ImageView i)
		{
			url=u;
			imageView=i;
		}
	}


	private void displayImage(String url, ImageView imageView, ItvCommonObject itvObject) {
		if (null != imageView) {

	    	// Restricted items and items without a thumbnail get a bundled drawable, or no image
	    	// for TV channels, and never reach the caches or the queue.
	    	if(itvObject.isRestricted()){
	    		imageView.setImageResource(R.drawable.poster_restricted);
	    		if(imageView.getVisibility()==View.INVISIBLE)
		            imageView.setVisibility(View.VISIBLE);
	    		return;
	    	}

	    	if(itvObject.getThumbnail()==null){
	    		if (itvObject.getType() == ItvObjectType.CATEGORY || itvObject.getType() == ItvObjectType.RECOMMENDATION) {
	    			imageView.setImageResource(R.drawable.folder);
		    		if(imageView.getVisibility()==View.INVISIBLE)
			            imageView.setVisibility(View.VISIBLE);
	    			return;
	    		}
	    		if (itvObject.getType() == ItvObjectType.TV_SCHEDULE) {
	    			imageView.setImageResource(R.drawable.default_epg);
		    		if(imageView.getVisibility()==View.INVISIBLE)
			            imageView.setVisibility(View.VISIBLE);
	    			return;
	    		}
	    		if (itvObject.getType() == ItvObjectType.TV_CHANNEL){
	    			imageView.setImageBitmap(null);
		    		if(imageView.getVisibility()==View.INVISIBLE)
			            imageView.setVisibility(View.VISIBLE);
	    			return;
	    		}
   				imageView.setImageResource(R.drawable.default_vod);
	    		if(imageView.getVisibility()==View.INVISIBLE)
		            imageView.setVisibility(View.VISIBLE);
    			return;
	    	}

	    	// The tag is set before the lookup so BitmapDisplayer can tell whether this request is
	    	// still the view's latest.
	    	imageView.setTag(url);
	    	Bitmap bmp = this.bitmapCache.get(url);
	    	if(bmp != null){
		    	imageView.setImageBitmap(bmp);

		    	if(imageView.getVisibility()==View.INVISIBLE)
		            imageView.setVisibility(View.VISIBLE);
	    	} else {
	    		queueImage(url, imageView);
	    	}
        }
	}

	public ImageCacher(Context context, DefaultHttpClient httpClient) {
		cacherLock = new Object();
		setHttpClient(httpClient);
		imageQueue = new ImageQueue();
		messageQueue = new MessageQueue();
		// Make the background thread low priority. This way it will not affect the UI performance
		imageLoaderThread.setPriority(1);

		bitmapCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
		     @Override
			protected int sizeOf(String key, Bitmap bitmap) {
		         // Makes the LruCache limit a byte count instead of an entry count.
		         return bitmap.getByteCount();
		     }
		 };

		try {
			// getExternalFilesDir can return null when external storage is unavailable; the
			// resulting exception falls back to internal storage.
			this.cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if(!this.cacheDir.exists())
				this.cacheDir.mkdirs();
		} catch(Exception  ex) {
			this.cacheDir = context.getFilesDir();
			if(!this.cacheDir.exists())
				this.cacheDir.mkdirs();
		}
	}

	 public void setHttpClient(DefaultHttpClient httpClient) {
		ImageCacher.httpClient = httpClient;
	 }

	public void displayImage(ItvCommonObject itvObject, int width, int height, ImageView imgView) {
		imgView.setColorFilter(null);

		try {
			String url = ItvEdgeManager.getInstance().getThumbnail(itvObject, width, height);

			displayImage(url, imgView, itvObject);
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	public void displayImage(ItvCommonObject itvObject, int width, int height, Message msg) {
		try {
			String url = ItvEdgeManager.getInstance().getThumbnail(itvObject, width, height);
			displayImage(url, msg, itvObject);
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	public void displayImage(int width, int height, Message msg) {
		// Reads the URL from msg.obj; width and height are unused, and passing no object skips the
		// thumbnail check.
		displayImage((String) msg.obj, msg, null);
	}

	private void displayImage(String url, Message msg, ItvCommonObject itvObject) {
		if (null != msg) {
	        // An item without a thumbnail is answered at once with a null obj, with no lookup or
	        // download.
	        if (itvObject != null && itvObject.getThumbnail() == null) {
	        	msg.obj = null;
				msg.sendToTarget();
				return;
			}

			// arg2 of 0 checks the memory cache first and lets getBitmap use the disk; otherwise
			// the request is queued directly, though the worker still stores the result in memory.
			boolean createFile = (msg.arg2 == 0);

			msg.obj = url;

			if (createFile) {

				Bitmap bmp = this.bitmapCache.get(url);
				if(bmp != null){
					msg.obj = bmp;
					msg.sendToTarget();
					return;
				}
				queueImage(url, msg);
			} else {
				queueImage(url, msg);
			}
        }
	 }

	 public int purgeCache()
	 {
		 this.bitmapCache.evictAll();

		// Always returns -1 after evicting every memory-cached bitmap; disk files remain until
		// clearHardCache.
		return -1;
	 }

	 private void queueImage(String url, Message msg) {
		// Store the message in a stack
		// The stack gets processed by the background loader thread
		synchronized(messageQueue.messages){
			ImageCacher.messageQueue.messages.push(msg);
		}
		synchronized(cacherLock){
			cacherLock.notifyAll();
		}
		// getState guards against a second start, which would throw IllegalThreadStateException.
		if(ImageCacher.this.imageLoaderThread.getState()==Thread.State.NEW)
			ImageCacher.this.imageLoaderThread.start();
	 }

	private void queueImage(String url, ImageView imageView) {
		// Store url and instance of ImageView in a stack
		// The stack gets processed by the background loader thread
		ImageCacher.this.imageQueue.Clean(imageView);
		ImageRef p=new ImageRef(url, imageView);

		synchronized(ImageCacher.this.imageQueue.imageRefs){
			ImageCacher.this.imageQueue.imageRefs.push(p);
		}
		synchronized(cacherLock){
			cacherLock.notifyAll();
		}
		if(ImageCacher.this.imageLoaderThread.getState()==Thread.State.NEW)
			ImageCacher.this.imageLoaderThread.start();
	}


	 private Bitmap getBitmap(String url, boolean createFile){

		 Bitmap b = null;
		 Bitmap bitmap = null;
		 File f = null;

		 //use cached file if present
		 if(createFile){
			// Disk files are named by the URL's hashCode: a URL whose hashCode is -12345 is stored
			// as file "-12345" in cacheDir.
			String filename=String.valueOf(url.hashCode());
			f = new File(this.cacheDir, filename);
			if(f.exists()){
				bitmap = BitmapFactory.decodeFile(f.getPath());
				// A file that fails to decode falls through to a fresh download, which then
				// overwrites it.
				if(bitmap!=null){
					return bitmap;
				}
			}
		 }
		 //Download image
		 try{

			 HttpGet httpGet = new HttpGet(url);

	 		ItvLog.d(TAG, "Loading image from " + url);
			HttpResponse response = httpClient.execute(httpGet);
	 		ItvLog.d(TAG, "Image loading returned " + response.getStatusLine().getReasonPhrase());

			// A non-200 response has its body consumed and leaves the result null.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)	{
				ItvLog.d(TAG, "Image loading unsuccessful " + response.getStatusLine().getReasonPhrase());
				response.getEntity().consumeContent();
		   } else {
			   InputStream responseInputStream = response.getEntity().getContent();
			   ItvLog.d(TAG, "Image loaded from network from " + url);
			   bitmap = BitmapFactory.decodeStream(responseInputStream);
			   responseInputStream.close();
			   if(bitmap !=null ){
				   // Only decoded bitmaps are written to disk, and only when caching is requested.
				   if(createFile)
					   writeFile(bitmap, f);
				   b = bitmap;
			   }
		   }

		 }catch(Exception ex){
			// Any network or decode failure is logged and yields null.
			ItvLog.d(TAG, ex.toString());
		 }

		 return b;
	 }

	 private void writeFile(Bitmap bmp, File f) {
	    // A null bitmap produces an empty file.
	    if(bmp == null){
	    	try {
				f.createNewFile();
			} catch(IOException e) {
				ItvLog.e(TAG, e.toString());
			}
	    	return;
	    }
	    FileOutputStream out = null;

	    try {
	      out = new FileOutputStream(f);
	      bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
	    } catch(Exception e) {
	       	// A failed write deletes the partial file so a later read does not decode it.
	       	f.delete();
	    } finally {
	        try{
	        	if (out != null) out.close();
	        }
	        catch(Exception ex){}
	    }
	 }

	public void clearHardCache(){
		File imageList[];
		// listFiles returns null when cacheDir is missing or unreadable, so nothing is deleted
		// then.
		if((imageList = cacheDir.listFiles())!=null){
			for(File image: imageList)
				image.delete();
		}
	}

	//returns cached bmp or loads it.
	public Bitmap getBitmapSync(ItvCommonObject itvObject, int width, int height){
		Bitmap bmp;

		try {
			String url = ItvEdgeManager.getInstance().getThumbnail(itvObject, width, height);
			ItvLog.d(TAG, "Getting sync thumbnail at: " + url);
			// Runs the lookup and any download on the calling thread, bypassing the queues; a
			// downloaded bitmap is not added to the memory cache.
			bmp = bitmapCache.get(url);
			if(bmp==null)
				bmp = getBitmap(url, true);
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
			bmp = null;
		}

		return bmp;
	}
}
