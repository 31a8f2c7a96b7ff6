package tv.galderel.vod.data;

/**
 * First step of OfflineModeMgr.tryGetOnline: the application config has been requested again.
 * When it loaded, the navigation root follows (TryGetOnlineNavigationListener); otherwise the attempt ends
 * here and the caller hears false. Written as a top-level class (it has no inner classes of its
 * own, because its name would collide with TryGetOnlineNavigationListener).
 */
class OfflineModeMgr$1 implements ApplicationMgr.OnGetApplication {
    final OfflineModeMgr owner;
    final OfflineModeMgr.OnTriedGetOnline triedGetOnline;

    OfflineModeMgr$1(OfflineModeMgr owner, OfflineModeMgr.OnTriedGetOnline triedGetOnline) {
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
