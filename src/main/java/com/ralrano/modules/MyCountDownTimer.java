/*
 * Wraps the Android countdown so each tick and the finish are pushed to one Observer through an
 * inner Observable. Ticks send the remaining milliseconds as a String, and the finish sends the
 * Integer 4, so an observer can tell the two apart by type. isCountDowning becomes true on the
 * first tick and false on finish.
 */
package com.ralrano.modules;

import android.os.CountDownTimer;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

public class MyCountDownTimer extends CountDownTimer implements Serializable{

	private static final long serialVersionUID = 1L;

	public Observer observableInterface;
	
	public CountDownObservable mObservable;
	
	public boolean isCountDowning = false;
	
	public MyCountDownTimer(long millisInFuture, long countDownInterval, Observer observerInterface) {
		super(millisInFuture, countDownInterval);
		mObservable = new CountDownObservable();
		observableInterface = observerInterface;
		mObservable.addObserver(observerInterface);
	}

	@Override
	public void onFinish() {
		isCountDowning = false;
		if(mObservable != null){
			mObservable.notifyObservers(4);
		}
	}
	
	@Override
	public void onTick(long millisUntilFinished) {
		isCountDowning = true;
		if(mObservable != null){
			mObservable.notifyObservers(String.valueOf(millisUntilFinished));
		}
	}
	
	public class CountDownObservable extends Observable implements Serializable{

		private static final long serialVersionUID = 1L;

		protected void setChanged() {
			super.setChanged();
		}
		
		@Override
		public void notifyObservers(Object data) {
			// Observable only delivers while its changed flag is set, and it clears the flag after
			// notifying. The flag is therefore raised before every call; without it, no update
			// would reach the observer.
			setChanged();
			super.notifyObservers(data);
		}		
	}
}
