package com.vallenex.android.utils;

import android.os.Looper;

import com.vallenex.android.throwables.CalledFromWrongThreadException;

import java.util.ArrayDeque;

/**
 * Worker thread that hands queued elements one at a time to mRunnable, in FIFO order unless
 * priority is set.
 */
public class QueuedThread<E> extends Thread {

	private static final String TAG = QueuedThread.class.getSimpleName();
	
	public interface Runnable<E> {
		public void run(E elem);
	}
	private Runnable<E> mRunnable;
	private boolean mRunning;
	private ArrayDeque<E> queue;
	
	public QueuedThread(Runnable<E> r) throws CalledFromWrongThreadException {
		// Must be constructed on the main looper's thread, or CalledFromWrongThreadException is
		// thrown.
		if ( Looper.getMainLooper() != Looper.myLooper() )
			throw new CalledFromWrongThreadException( TAG + " must be instantiated from main thread" );
		queue = new ArrayDeque<E>();
		mRunnable = r;
	}
	
	@Override
	public void start() {
		// Set before starting so the run loop does not exit immediately.
		mRunning = true;
		super.start();
	}
	
	public void run() {
		while(mRunning){
			E elem = null;
			synchronized (queue) {
				// Blocks until add, unlock or stopRunning notifies the queue.
				if (queue.size() == 0){
					try{
						queue.wait();
					}catch(InterruptedException e) { 
						// do nothing
					}
				}

				if (queue.size () != 0){
					elem = queue.poll();
				}
			}
			if (elem != null){
				mRunnable.run(elem);
			}
		}
	}
	
	public synchronized void add(E elem, boolean priority){
		synchronized (queue) {
			if (priority){
				// Priority elements jump ahead of everything already queued.
				queue.addFirst(elem);
			}else{
				queue.addLast(elem);
			}
		}
		unlock();
	}
	
	public synchronized void add(E elem){
		add(elem, false);
	}
	
	public synchronized void unlock(){
		synchronized (queue) {
			queue.notifyAll();
		}
	}
	
	public synchronized void stopRunning(){
		// Pending elements are discarded, not processed. The element currently running is allowed
		// to finish.
		synchronized (queue) {
			queue.clear();
		}
		mRunning = false;
		unlock();
	}
}
