/*
 * Inflates a link field and a download button; a press passes the field's text, unchecked, to the
 * hosting MainActivity's startDownload and then closes the dialog.
 */
package com.calteren.simpledownloader_v2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The "add" dialog: a typed link is handed to MainActivity.startDownload.
 */
public class CustomDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add, container, false);
        final EditText etLink = (EditText) view.findViewById(R.id.etLink);

        // getActivity() is cast to MainActivity, so the dialog must be shown from that activity or
        // the click throws ClassCastException.
        view.findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).startDownload(etLink.getText().toString());
                dismiss();
            }
        });
        return view;
    }
}
