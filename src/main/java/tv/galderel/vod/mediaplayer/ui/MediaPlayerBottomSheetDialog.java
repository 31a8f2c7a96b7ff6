/*
 * Shows the strings passed at creation as a list in a bottom sheet, reports the tapped row's
 * position together with the fragment's tag to the hosting context, then closes. The host must
 * implement BottomSheetListener, which is checked on attach. The tag lets one host tell several of
 * these sheets apart when they report back through the same callback.
 */
package tv.galderel.vod.mediaplayer.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import tv.telkomone.vod.R;

public class MediaPlayerBottomSheetDialog extends BottomSheetDialogFragment {
    private BottomSheetListener listener;

    /**
     * Stores the list in the fragment arguments under "values", so it outlives recreation of the
     * fragment; onCreateView reads it back from there.
     */
    public static MediaPlayerBottomSheetDialog newInstance(ArrayList<String> stringList) {
        Bundle args = new Bundle();
        args.putStringArrayList("values", stringList);
        MediaPlayerBottomSheetDialog instance = new MediaPlayerBottomSheetDialog();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host is cast once here, and onItemClick later relies on this field being set.
            listener = (BottomSheetListener) context;
        } catch (ClassCastException e) {
            // Rethrown with the context's description, so the failure names the host that lacks
            // the interface.
            throw new ClassCastException(context.toString()
                    + " must implement BottomSheetListener");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View pojoView = inflater.inflate(R.layout.layout_media_player_bottom_sheet, container, false);

        // getArguments() holds this list only when the fragment was made through newInstance.
        final ArrayList<String> stringList = getArguments().getStringArrayList("values");

        final ListView listView = pojoView.findViewById(R.id.listView);
        // Captured before the click listener so the report says which sheet it came from, e.g. tag
        // "quality" with position 2 for the third row.
        final String tag = getTag();

        // simple_list_item_1 with text1 shows each string as one line of text, in list order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, stringList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(tag, position);
                // Dismissed after notifying, so the host receives the choice before the sheet
                // closes.
                dismiss();
            }
        });

        // expand the sheet fully once it is shown
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the id the Material BottomSheetDialog gives its sheet
                // container; its behavior is looked up from that view.
                View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior bsBehavior = BottomSheetBehavior.from(bottomSheet);
                bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return pojoView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Implemented by the host context; position is the zero-based index into the list given to
     * newInstance.
     */
    public interface BottomSheetListener {
        void onItemSelected(String tag, int position);
    }
}
