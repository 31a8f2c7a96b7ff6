/*
 * Countdown for the ad document open. When it runs out it calls onOpenTimeout on the manager with
 * the session it was armed for, and the manager ignores it if that session is no longer current.
 */
package com.cytevan.ads;

import android.os.CountDownTimer;

class OpenTimeoutTimer extends CountDownTimer {
  final   AdsManager   manager;
  final   AdsSession   session;

    OpenTimeoutTimer(AdsManager manager, long millisInFuture, long countDownInterval, AdsSession session) {
        super(millisInFuture, countDownInterval);
        this.manager = manager;
        this.session = session;
    }

    @Override
    public void onTick(long remaining) {
    }

    @Override
    public void onFinish() {
        manager.onOpenTimeout(session);
    }
}
