/*
 * Shows a login form, sends the entered name and password to the app's login provider on a
 * background thread and posts the outcome back to the main thread. onLoginClick builds the
 * provider arguments from the views and disables the button. onLoginFinished re-enables the
 * button, then either shows the error text or closes the dialog and runs the callback. A callback
 * runs only if setCallback was called before the login finishes.
 */
package de.seltatec.android.view.login;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.view.common.DefaultDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for user name and password and logs in through the app's login provider; the login URL is
 * the provider's Parameters "LoginUrl" with both values as query parameters. A refusal shows the
 * server's message; a successful login closes the dialog and runs the callback.
 */
public class LoginDialogFragment extends DefaultDialogFragment {

    /**
     * Run once after a successful login, after the dialog has been dismissed; when it is null, a
     * success only closes the dialog.
     */
    private Runnable callback;
    private EditText usernameView;
    private EditText passwordView;
    private TextView errorView;
    private TextView loginButton;

    /**
     * The component id goes into the arguments Bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static LoginDialogFragment newInstance(int appComponentId) {
        LoginDialogFragment fragment = new LoginDialogFragment();

        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);

        return fragment;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createDialogView(inflater, container, savedInstanceState, R.layout.login_dialog, getString(R.string.lvb_login_title));

        usernameView = view.findViewById(R.id.edittext_login_username);
        passwordView = view.findViewById(R.id.edittext_login_password);
        errorView = view.findViewById(R.id.textview_login_error);
        loginButton = view.findViewById(R.id.button_login);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });

        return view;
    }

    private void onLoginClick() {
        final String username = usernameView.getText().toString();
        final String password = passwordView.getText().toString();
        String loginUrl = app.configuration.getLoginProviderData().optJSONObject("Parameters").optString("LoginUrl");

        final Map<String, Object> args = new HashMap<String, Object>();
        // Uri.encode percent-encodes both values, so a name such as "a&b" is sent as "a%26b" and
        // cannot split the query. The raw values are also passed under their own keys.
        args.put("url", loginUrl + "?username=" + Uri.encode(username) + "&password=" + Uri.encode(password));
        args.put("username", username);
        args.put("password", password);

        errorView.setVisibility(View.GONE);
        // Stays disabled until onLoginFinished, so a second click cannot start a parallel login.
        loginButton.setEnabled(false);

        // Created here on the main looper so the result can be posted back to the thread that owns
        // the views.
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    app.loginProvider.login(args);
                } catch (Exception exception) {
                    // Any exception counts as a refusal, and its message becomes the text shown;
                    // no exception means success.
                    error = exception.getMessage();
                }
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final variables.
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoginFinished(message);
                    }
                });
            }
        }).start();
    }

    private void onLoginFinished(String error) {
        // The fragment may have been removed while the login ran; without this check the views
        // would be touched and dismiss called on a detached fragment.
        if (!isAdded()) {
            return;
        }
        loginButton.setEnabled(true);

        if (error != null) {
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
            return;
        }

        // The dialog closes before the callback runs, so the callback finds it already gone.
        dismiss();
        if (callback != null) {
            callback.run();
        }
    }
}
