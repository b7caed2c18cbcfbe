/*
 * Shows a list dialog whose visible labels come from one string-array resource and whose reported
 * value comes from a second array at the same position. show packs both array ids and a caller id
 * into the fragment arguments, onCreate reads them back, onAttach takes the host as Listener, and
 * onClick looks up the value for the tapped row.
 */
package com.veldator.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

public class ItemPickDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String ITEM_TEXT = "items_texts";
    public static final String ITEM_VALUES = "items_values";
    private static final String ID = "id";

    @ArrayRes private int itemsText;
    @ArrayRes private int itemsValues;

    private int dialogId;

    private Listener listener;

    public interface Listener {
        void onReasonClicked(int id, String value);
    }

    /**
     * The values array must have at least as many entries as the text array, since the tapped
     * label's position indexes it directly.
     */
    public static void show(BaseActivity activity, @ArrayRes int itemsText,
                            @ArrayRes int itemsValues, int id) {
        DialogFragment fragment = new ItemPickDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ITEM_TEXT, itemsText);
        bundle.putInt(ITEM_VALUES, itemsValues);
        bundle.putInt(ID, id);
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), ItemPickDialog.class.getSimpleName());
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement Listener, otherwise this cast throws ClassCastException
        // on attach.
        this.listener = (Listener) context;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        itemsText = bundle.getInt(ITEM_TEXT);
        itemsValues = bundle.getInt(ITEM_VALUES);
        dialogId = bundle.getInt(ID);
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext()).setItems(itemsText, this).create();
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // For example, tapping the third label gives which = 2 and sends the third entry of the
        // values array along with the id given to show.
        listener.onReasonClicked(dialogId, getResources().getStringArray(itemsValues)[which]);
    }
}
