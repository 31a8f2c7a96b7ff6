package tv.galderel.vod.data;

/**
 * First step of OfflineModeMgr.tryGetOnline: the application config has been requested again.
 * When it loaded, the navigation root follows (TryGetOnlineNavigationListener); otherwise the
 * attempt ends here and the caller hears false.
 */
class TryGetOnlineApplicationListener implements ApplicationMgr.OnGetApplication {
    final OfflineModeMgr owner;
    final OfflineModeMgr.OnTriedGetOnline triedGetOnline;

    TryGetOnlineApplicationListener(OfflineModeMgr owner, OfflineModeMgr.OnTriedGetOnline triedGetOnline) {
        this.owner = owner;
        this.triedGetOnline = triedGetOnline;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            CollectionMgr.getInstance().loadNavigationRoot(new TryGetOnlineNavigationListener(this));
        } else {
            ProgressDialogMgr.getInstance().dismiss();
            triedGetOnline.onResult(false);
        }
    }
}
