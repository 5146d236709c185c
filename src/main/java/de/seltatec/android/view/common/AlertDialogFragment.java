/*
 * Shows a message dialog with a title, an OK button, an optional cancel button and an optional
 * close button. The texts and the destructive flag are set through setters before showing. They
 * are saved in onSaveInstanceState and read back in onCreate, so a recreated dialog keeps them.
 * Each button reports to the inherited listener and then dismisses the dialog: OK reports
 * DialogInterface.BUTTON_POSITIVE, while cancel and close report 0.
 */
package de.seltatec.android.view.common;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;

public class AlertDialogFragment extends DefaultDialogFragment {

    private String message;
    private String cancelText;
    private String okText;
    /**
     * When true, the OK button gets the destructive background in onCreateView.
     */
    private boolean destructive;
    /**
     * Starts false, so the close button is hidden by default.
     */
    private boolean showCloseButton = false;
    private String title;


    public boolean isDestructive() {
        return destructive;
    }

    public void setDestructive(boolean destructive) {
        this.destructive = destructive;
    }
    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setDialogMessage(String message) {
        this.message = message;
    }

    public void setDialogTitle(String title) {
        this.title = title;

    }

    /**
     * The id goes into the arguments bundle so it survives when the fragment is recreated; the
     * setter values are not stored there, but in the saved state.
     */
    public static AlertDialogFragment newInstance(int appComponentId) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("appComponentId", appComponentId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated dialog shows the texts it was shown with.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            cancelText = savedInstanceState.getString("cancelText");
            okText = savedInstanceState.getString("okText");
            destructive = savedInstanceState.getBoolean("destructive");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("cancelText", cancelText);
        outState.putString("okText", okText);
        outState.putBoolean("destructive", destructive);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // createDialogView binds a default title, but the title field set below replaces it, so an
        // unset title shows no title text.
        View view = createDialogView(inflater, container, savedInstanceState, R.layout.alert_dialog, "Hinweis");



        // The window is made transparent so that only the layout's own background is visible.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Transparent window background and no window title.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }


        TextView titleTextView = view.findViewById(R.id.textview_dialog_title);
        titleTextView.setText(title);


        TextView messageTextView = (TextView) view.findViewById(R.id.textview_alert_message);
        messageTextView.setText(message);
        TextView okButton = (TextView) view.findViewById(R.id.button_alert_ok);
        okButton.setText(okText);

        if (isDestructive()) {
            // Padding is read before the background swap because a new background drawable can
            // replace the button's padding. For example, a root top padding of 8 and a button top
            // padding of 12 give the button a top padding of 20.
            int paddingTop = view.getPaddingTop() + okButton.getPaddingTop();
            int paddingLeft = view.getPaddingLeft() + okButton.getPaddingLeft();
            int paddingRight = view.getPaddingRight() + okButton.getPaddingRight();
            int paddingBottom = view.getPaddingBottom() + okButton.getPaddingBottom();

            okButton.setBackgroundResource(R.drawable.rounded_corners_button_destructive);
            okButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The listener is called before dismissal, so it still runs while the
                            // dialog is showing.
                            listener.onButtonClicked(DialogInterface.BUTTON_POSITIVE);
                        }
                        getDialog().dismiss();
                    }
                }
        );

        TextView cancelButton = (TextView) view.findViewById(R.id.button_alert_cancel);

        // Without cancel text, the button stays invisible but keeps its layout space, and it gets
        // no click handler.
        if (cancelText == null) {
            cancelButton.setVisibility(View.INVISIBLE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // Cancel reports 0, the same code the close button uses, so a
                                // listener cannot tell the two apart.
                                listener.onButtonClicked(0);
                            }
                            getDialog().dismiss();
                        }
                    }
            );
        }



        View closeButton = view.findViewById(R.id.button_dialog_close);
        // A GONE close button takes up no space, unlike the invisible cancel button.
        if (!showCloseButton) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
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
        return view;
    }
}
