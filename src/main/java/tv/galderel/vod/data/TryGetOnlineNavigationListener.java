/*
 * Second step of OfflineModeMgr.tryGetOnline, run when the navigation root has loaded. A null
 * collection ends the attempt: it closes the dialog and reports false. Otherwise offline mode is
 * switched off and the token step follows, which reports true.
 */
package tv.galderel.vod.data;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.fragments.ScreenMgr;

class TryGetOnlineNavigationListener implements CollectionMgr.OnCompleteListener {
    final TryGetOnlineApplicationListener owner;

    TryGetOnlineNavigationListener(TryGetOnlineApplicationListener owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete(Collection collection) {
        if (collection == null) {
            ProgressDialogMgr.getInstance().dismiss();
            // owner leads back to the first step, which holds the caller's callback.
            owner.triedGetOnline.onResult(false);
            return;
        }
        // Leaves offline mode as soon as the collection loads, before AuthMgr initialization
        // begins.
        ScreenMgr.getInstance().setOfflineMode(false);
        AuthMgr.getInstance().initToken(new TryGetOnlineTokenListener(this));
    }
}
