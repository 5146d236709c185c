/*
 * Wraps a horizontal ProgressDialog ranging from 0 to 100. Title, message and the touch-outside
 * cancel flag travel in the arguments bundle, so onCreateDialog can rebuild the dialog after
 * recreation. show records the tag, and dismissDialog and updateProgress look up whichever
 * fragment is registered under that tag in the given FragmentManager. Those two calls therefore
 * depend on show having been called on this same instance first.
 */
package de.seltatec.android.view.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class ProgressDialogFragment extends DialogFragment {

    private String tag;

    protected static ProgressDialogFragment newInstance(String title, String message, boolean cancelableOnTouchOutside) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelableOnTouchOutside", cancelableOnTouchOutside);
        fragment.setArguments(args);
        return fragment;
    }


    public void dismissDialog(FragmentManager fm) {



        ProgressDialogFragment progressFragment = (ProgressDialogFragment) fm.findFragmentByTag(tag);
        if (progressFragment != null) {
            progressFragment.dismiss();
        }
    }

    public void updateProgress(FragmentManager fm, int percentage) {


        ProgressDialogFragment progressFragment = (ProgressDialogFragment) fm.findFragmentByTag(tag);
        if (progressFragment != null ) {
            // The cast holds because onCreateDialog always returns a ProgressDialog.
            ProgressDialog progressDialog = (ProgressDialog) progressFragment.getDialog();
            progressDialog.setProgress(percentage);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        boolean cancelableOnTouchOutside = getArguments().getBoolean("cancelableOnTouchOutside");
        ProgressDialog dialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_TRADITIONAL);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        // TextUtils.isEmpty treats both null and "" as absent, so the dialog then has no title or
        // message.
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }


        // Horizontal progress report
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With a maximum of 100, a percentage can be passed to setProgress unchanged.
        dialog.setMax(100);


        return dialog;
    }

    public void show(FragmentManager fm, String tag) {

        this.tag = tag;

       super.show(fm, tag);
    }



    public static class Builder {

        /**
         * This value becomes cancelableOnTouchOutside, so dialogs from the builder close on an
         * outside touch unless it is changed.
         */
        private boolean cancelable = true;
        private String message;
        private String title;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }


        public ProgressDialogFragment build() {
            return ProgressDialogFragment.newInstance(title, message, cancelable);
        }

    }

}
