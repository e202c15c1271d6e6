package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.net.URL;
import java.util.LinkedList;

/**
 * Runs at most 10 image loads at once. The static lists and counter are shared and guarded by the
 * class lock.
 */
public class ImageLoadTask extends AsyncTask<Object,Integer,Bitmap>{

	private static final int MAX_CONCURRENT = 10;

	private static int activeCount = 0;
	private static LinkedList<ImageRequest> runningTasks = new LinkedList<ImageRequest>();
	private static LinkedList<ImageRequest> queuedRequests = new LinkedList<ImageRequest>();

	private final ImageRequest request;

	public static synchronized void load(URL url, int transformationType, Object tag, BitmapCallback listener, Context context) {
		enqueue(new ImageRequest(new ImageKey(ImageTransformation.createPresetTransformation(context,transformationType),url), tag,listener, context));
	}

	/**
	 * The checks run in order: memory cache hit, then a failed URL still within its expiry, then
	 * merging with an identical queued or running request. Requests are equal when their keys are
	 * equal.
	 */
	public static synchronized void enqueue(ImageRequest imageRequest) {
		Bitmap img = ImageUtils.cache.get(imageRequest);
		if(img!=null) {
			//the image is loaded already. Deliver the finished Bitmap immediately!
			imageRequest.deliverBitmap(img);
		} else if(ImageUtils.urlTimestamps.containsKey(imageRequest.key.url) &&
				!ImageUtils.isCacheExpired(imageRequest.key.url)) {
			//The resource is in the list of not loadable URL's
			//dont add the request to the list of requests
			imageRequest.deliverException(new Exception("Image from URL '" + imageRequest.key.url + "' not loadable! URL is in List of not loadable URL's"));
		} else {
			//check if there is already a running(or queued) request equal to this one
			int queuedIndex 	= queuedRequests.indexOf(imageRequest);
			int runningIndex 	= runningTasks.indexOf(imageRequest);

			// A repeated queued request moves to the front together with its old targets, so the
			// most recently asked-for image loads first.
			if(queuedIndex!=-1) {
				//get old request and move it to the top of the queue
				imageRequest.mergeFrom(queuedRequests.remove(queuedIndex));
				queuedRequests.addFirst(imageRequest);
			} else if(runningIndex!=-1) {
				//the request is already running
				//merge the request targets
				runningTasks.get(runningIndex).mergeFrom(imageRequest);
			} else {
				//Enqueue the request on top of the queue
				queuedRequests.addFirst(imageRequest);
			}

			//Then process the queue
			processQueue();
		}
	}

	private static synchronized void processQueue() {
		while (activeCount < MAX_CONCURRENT && !queuedRequests.isEmpty()) {
			//dequeue the next request
			ImageRequest dequeuedRequest = queuedRequests.remove();

			// check if the views are still valid
			boolean valid = false;
			if (dequeuedRequest.targets != null) {
				for (ImageRequest.Target t : dequeuedRequest.targets) {
					valid = !(t.context instanceof Activity && ((Activity) t.context).isFinishing());
					if (valid) {
						break;
					}
				}
				// A request whose targets are all finishing Activities is dropped, and the next one
				// is taken. Requests with null targets are started without this check.
				if(!valid){
					//no valid target left, drop the request
					continue;
				}
			}

			//start the requests own task
			Compat.executeAsyncTask(new ImageLoadTask(dequeuedRequest), null);
			runningTasks.add(dequeuedRequest);
			activeCount++;
		}
	}

	private ImageLoadTask(ImageRequest request) {
		this.request = request;
	}

	@Override
	protected Bitmap doInBackground(Object... params){
		Bitmap bitmap = null;

		//load Bitmap from URL
		Context context = request.targets.get(0).context;
		bitmap = ImageUtils.loadUrl(context, request.key.url);

		//transform the bitmap
		return request.key.transformation.transform(context, bitmap);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Bookkeeping holds the same lock as the static methods. Delivery happens after the lock
		// is released.
		synchronized (ImageLoadTask.class) {
			//if there was a bitmap result, put the request into the cache
			if(bitmap!=null){
				ImageUtils.cache.put(this.request, bitmap);
			} else {
				// Records the failure time, so enqueue rejects this URL until ImageUtils considers
				// the entry expired.
				ImageUtils.urlTimestamps.put(this.request.key.url,System.currentTimeMillis());
			}

			//remove the request from the currently running tasks
			runningTasks.remove(this.request);
			ImageLoadTask.activeCount--;

			//spawn the next requests
			processQueue();
		}

		//now deliver the bitmap or error message
		if(bitmap!=null){
			request.deliverBitmap(bitmap);
		} else {
			request.deliverException(new Exception("Image from URL '"+request.key.url+"' not loadable! Error while loading"));
		}
	}
}
