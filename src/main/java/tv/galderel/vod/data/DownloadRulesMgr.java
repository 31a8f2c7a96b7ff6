package tv.galderel.vod.data;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.SetDLResponse;

/**
 * Tells the server about the download state of a video ("downloading", "downloaded",
 * "removed"). The server's download rules answer whether the download may go on, and why not.
 * The last constructed instance is the one getInstance returns.
 */
public class DownloadRulesMgr {

    private static final String TAG = "DownloadRulesMgr";
    private static DownloadRulesMgr instance;

    public interface OnTaskCompleted {
        void onTaskCompleted(SetDLResponse response);
    }

    public DownloadRulesMgr(FragmentActivity activity) {
        instance = this;
    }

    public static DownloadRulesMgr getInstance() {
        return instance;
    }

    /**
     * The callback runs only with an answer of the server; a failed request is only logged.
     */
    public void setDownloadState(int assetId, String state, String videoRole, final OnTaskCompleted callback) {
        DeodApiClient.getApiInterface().setDownloadState(assetId, state, videoRole)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<SetDLResponse>>() {
                    @Override
                    public void onNext(ApiResponse<SetDLResponse> response) {
                        if (response.result != null) {
                            callback.onTaskCompleted(response.result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "setDownloadState: " + e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
