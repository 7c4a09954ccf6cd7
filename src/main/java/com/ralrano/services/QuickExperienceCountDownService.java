/*
 * Runs one static CountDownTimer (60,000 ms with 1,000 ms ticks) and sends its progress through a
 * static Observable shared by every instance of the service. The intent's flags carry the command:
 * COUNTDOWN_START starts the timer and CANCEL_COUNT cancels it; the other constants have no case
 * in onHandleIntent. Ticks send the remaining milliseconds as a String, and the finish sends the
 * Integer COUNTDOWN_END, so observers tell the two apart by type. addObserver keeps at most one
 * observer, because it clears all existing ones first.
 */
package com.ralrano.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.CountDownTimer;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class QuickExperienceCountDownService extends IntentService {

    private final static String TAG = QuickExperienceCountDownService.class.getSimpleName();

	private static CountDownObservable mObservable = new CountDownObservable();

	/**
	 * Only the first service instance creates the timer; init leaves it unchanged on later
	 * constructions.
	 */
	private static MyCountDownTimer myCountDownTimer = null;
	public static boolean isCountDowning = false;
	/**
	 * 60 * 1000 = 60,000 ms, read only when the timer is first created.
	 */
	private int COUNTDOWN_TIME = 60 * 1000;

    public final static int RESET_COUNTERS = 0; // 重置计数
	public final static int CANCEL_COUNT = 1; // 取消计时
	public final static int PAUSE_COUNT = 2; // 暂停计时
	public final static int RESUME_COUNT = 3; // 继续计时
    public final static int COUNTDOWN_END = 4; // 倒计时结束
    public final static int COUNTDOWN_START = 5; // 开始倒计时

    public QuickExperienceCountDownService() {
        super(TAG);
        init();
    }

	public QuickExperienceCountDownService(String name) {
		super(name);
		init();
	}

    private void init() {
        if (myCountDownTimer == null) {
            myCountDownTimer = new MyCountDownTimer(COUNTDOWN_TIME, 1000);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The command is read from the intent's flags, not from extras, so the sender must call
        // setFlags with one of the constants.
        final int key = intent.getFlags();
        switch (key) {
            case CANCEL_COUNT:
                //取消计时
                if (myCountDownTimer != null) {
                    myCountDownTimer.cancel();
                    isCountDowning = false;
                }
                break;
            case COUNTDOWN_START:
                //开始倒计时
                if (myCountDownTimer != null) {
                    // start() counts the full duration again from now, even if a countdown is
                    // already running.
                    myCountDownTimer.start();
                }
        }
    }

    public static class CountDownObservable extends Observable {
        @Override
        public void notifyObservers(Object data) {
            // java.util.Observable ignores notifyObservers unless the changed flag is set, so
            // setting it first makes every call reach the observers.
            this.setChanged();
            super.notifyObservers(data);
        }

        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

    private static class MyCountDownTimer extends CountDownTimer {

        /**
         * millisInFuture 表示以毫秒为单位 倒计时的总数
         * countDownInterval 表示 间隔 多少毫秒 调用一次 onTick 方法
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            //计时结束回调
            isCountDowning = false;
            if (mObservable != null) {
                mObservable.notifyObservers(COUNTDOWN_END);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //计时过程显示
            isCountDowning = true;
            if (mObservable != null) {
                mObservable.notifyObservers(String.valueOf(millisUntilFinished));
            }
        }
    }

	/**
	 * 添加观察者
	 */
	public static void addObserver(Observer observer) {
		// Removes every registered observer before adding the new one, so only the latest caller
		// receives updates.
		if (mObservable != null) {
			WeakReference<Observer> weekObserver = new WeakReference<Observer>(observer);
			Observer temObserver = weekObserver.get();
			if (mObservable != null) {
				mObservable.deleteObservers();
				mObservable.addObserver(temObserver);
			}
		}
	}

    /**
	 * 删除观察者
	 */
	public static void deleteObserver(Observer observer) {
		if (mObservable != null) {
			WeakReference<Observer> weekObserver = new WeakReference<Observer>(observer);
			Observer temObserver = weekObserver.get();
			if (mObservable != null) {
				// Removes only the given observer and leaves any others in place.
				mObservable.deleteObserver(temObserver);
			}
		}
	}
}
