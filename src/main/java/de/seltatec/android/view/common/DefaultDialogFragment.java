/*
 * Base class for dialog fragments built from a layout. createDialogView removes the dialog's title
 * bar, inflates the layout, fills the optional title text view and wires the optional close
 * button, which reports 0 to the listener and then dismisses the dialog. Because it calls
 * getDialog(), subclasses call it from onCreateView after the dialog exists.
 */
package de.seltatec.android.view.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.view.AppComponentDialogFragment;

public class DefaultDialogFragment extends AppComponentDialogFragment {


    protected DialogListener listener;

    private Button closeButton;

    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId, String dialogTitle) {


        // Dialog without title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(layoutId, container, false);

        // This is null when the layout has no button_dialog_close; setupCloseButton and
        // setCloseButtonText then do nothing. A view with that id that is not a Button makes the
        // cast fail.
        closeButton = (Button) view.findViewById(R.id.button_dialog_close);

        bindTitle(view, dialogTitle);
        setupCloseButton(view);

        return view;
    }

    protected void setupCloseButton(View view) {
        if (closeButton != null) {
            closeButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onButtonClicked(0);
                            }
                            getDialog().dismiss();
                        }
                    }
            );
        }
    }

    protected void setCloseButtonText(String text) {
        if (closeButton != null) {
            closeButton.setText(text);
        }
    }


    protected void setCloseButtonVisibility(View view, int visibility) {
        // Unlike the other helpers, this one requires the close button id to be present in the
        // given view.
        View closeButton = view.findViewById(R.id.button_dialog_close);
        closeButton.setVisibility(visibility);
    }

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }


    protected void bindTitle(View view, String title) {
        View titleTextView = view.findViewById(R.id.textview_dialog_title);
        // A layout without a title view is allowed; the title is then just not shown.
        if (titleTextView != null) {
            ((TextView) titleTextView).setText(title);
        }
    }


    public interface DialogListener {
        public void onButtonClicked(int which);

    }
}
