/*
 * Shows the avatars held by the shared DataStore as a vertical list and applies the chosen one to
 * the current sub-profile. The DataStore is fetched in onCreate, the layout is inflated in
 * onCreateView, and onViewCreated builds the toolbar and list. A tap copies the avatar's path and
 * url onto the current sub-profile and stores it back. It then asks the sub-profile edit screen to
 * refresh and returns to it through ScreenMgr.
 */
package tv.galderel.vod.fragments.menu.myAccount.mySettings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.components.rvAvatars.AvatarAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Avatar;
import tv.galderel.vod.data.models.api.SubProfile;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class AvatarSelectFr extends BaseFragment {
    private static final String logTag =  ParentalLevelSelectFr.class.getSimpleName();
    LinearLayout container;
    DataStore dataStore;

    public static AvatarSelectFr newInstance() {
        return new AvatarSelectFr();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        // Fetched here because onCreate runs before onViewCreated, and both onViewCreated and the
        // click handler read this field.
        dataStore = DataStore.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.layout_my_acc_avatar_select, container, false);
        Helper.setDefaultBackground(view);
        // Turning off motion event splitting makes a multi-touch gesture go to a single child, so
        // two rows cannot be pressed at the same time.
        this.container = (LinearLayout)view.findViewById(R.id.llContainer); this.container.setMotionEventSplittingEnabled(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        Log.d(logTag, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");
        String title = dataStore.translate("_Avatars_").toUpperCase();
        // The close icon is used here, where the other settings screens use a back icon.
        Helper.setupToolbar(getActivity(), view, title, Menu.Icon.IC_CLOSE);

        // Avatars
        RecyclerView avatarList = view.findViewById(R.id.rvAvatars);
        // Fixed size tells the RecyclerView that adapter changes never change its own bounds, so
        // it can skip a full relayout when items change.
        avatarList.setHasFixedSize(true);
        avatarList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        Helper.addDividerDecoration(getActivity(), avatarList);
        // The adapter gets the avatar list as DataStore returns it at view creation; it is not
        // reloaded while the screen is open.
        AvatarAdapter avatarAdapter = new AvatarAdapter(getActivity(), dataStore.getAvatars(), new AvatarAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Avatar avatar) {
                Log.d(logTag, "onItemClick: "+ avatar.name);
                // The current sub-profile object is changed in place and then handed back through
                // setCurrentSubProfile, so the DataStore receives the new avatar fields.
                SubProfile subProfile = dataStore.getCurrentSubProfile();
                subProfile.avatarPath = avatar.path;
                subProfile.avatarUrl = avatar.url;
                dataStore.setCurrentSubProfile(subProfile);
                // The edit screen is found by a tag equal to its canonical class name, so it must
                // have been added under that tag. Its refresh runs before goBack, so the new
                // avatar is already applied when that screen returns.
                BaseFragment subProfileEditFr = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag(SubProfileEditFr.class.getCanonicalName());
                subProfileEditFr.refresh();
                ScreenMgr.getInstance().goBack();
                return false;
            }
        });
        avatarList.setAdapter(avatarAdapter);

        ScreenMgr.getInstance().onScreenShown();
    }
}
