package tv.galderel.vod.data;

import tv.galderel.vod.auth.AuthMgr;

/**
 * Last step of OfflineModeMgr.tryGetOnline: the login state is initialized again, so the app is
 * back online. Closes the loading dialog and tells the caller.
 */
class TryGetOnlineTokenListener implements AuthMgr.OnTokenInitialized {
    final TryGetOnlineNavigationListener owner;

    TryGetOnlineTokenListener(TryGetOnlineNavigationListener owner) {
        this.owner = owner;
    }

    @Override
    public void complete() {
        ProgressDialogMgr.getInstance().dismiss();
        owner.owner.triedGetOnline.onResult(true);
    }
}
