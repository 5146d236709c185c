/*
 * Shows a newsletter sign-up dialog: onCreateView builds the view, reads a URL template from the
 * app component's parameters and wires the save button. A click checks the address, then checks
 * connectivity, then fills the template with the encoded address, an MD5 checksum and a fixed list
 * id. It sends that URL as one asynchronous GET through a Retrofit service built on each click.
 * The button stays disabled while the request is in flight, and the result either dismisses the
 * dialog with a message or shows an inline error.
 */
package de.seltatec.android.view.newsletter;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.common.retrofit.ScalarService;
import de.seltatec.android.core.utils.encryption.MD5Utils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.view.common.DefaultDialogFragment;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NewsletterDialogFragment extends DefaultDialogFragment
{
    private EditText emailField;
    private TextView introText;
    private Button saveButton;
    private TextView errorText;

    /**
     * Holds the "NewsletterUrl" parameter with [EMAIL], [CHECKSUM] and [NEWSLETTERID]
     * placeholders; it is set in onCreateView and read only by the click handler.
     */
    private String urlTemplate;
    /**
     * Used only as input to the checksum and never placed in the URL itself.
     */
    private String secretKey = "YOUR_NEWSLETTER_SECRET";

    /**
     * Patterns.EMAIL_ADDRESS must match the whole string, so an empty field or one with leading or
     * trailing spaces fails.
     */
    private boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The id goes into the arguments bundle rather than a field, so it survives the system
     * re-creating the fragment.
     */
    public static NewsletterDialogFragment newInstance(int appComponentId)
    {
        NewsletterDialogFragment frag = new NewsletterDialogFragment();

        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        frag.setArguments(args);

        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        final View view = createDialogView(inflater, container, savedInstanceState, R.layout.newsletter_dialog, "Newsletter-Anmeldung");
        urlTemplate = app.getAppComponent(appComponentId).getParameters().optString("NewsletterUrl");

        emailField = (EditText) view.findViewById(R.id.edittext_newsletter_email);
        introText = (TextView) view.findViewById(R.id.textview_newsletter_intro);
        saveButton = (Button) view.findViewById(R.id.button_newsletter_save);
        errorText = (TextView) view.findViewById(R.id.textview_newsletter_error);

        String headline = "Der einfach leben-Newsletter";
        String lead1 = "Entdecken Sie in unserem monatlichen Gratis-Newsletter kostbare Anregungen für ein ausgeglichenes Leben in unserer hektischen Zeit.";

        String fullTxt1 =
                "<b>" + headline + "</b>"+
                        "<br><br>" + lead1;


        introText.setText(Html.fromHtml(fullTxt1));

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hidden first so that a message from an earlier attempt does not linger once this
                // attempt passes validation.
                errorText.setVisibility(View.GONE);
                String email = emailField.getText().toString();

                if(!isValidEmail(email))
                {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("Bitte geben Sie eine gültige E-Mail-Adresse an.");
                }
                else if(!WebUtils.isOnline(getActivity()))
                {
                    parentActivity.showMessage("Für diese Aktion ist eine Internetverbindung erforderlich.",Toast.LENGTH_LONG);
                }

                else
                {
                    // Disabled before the request so repeated taps cannot send duplicate sign-ups;
                    // both callbacks enable it again.
                    saveButton.setEnabled(false);
                    // The checksum covers the request parameters plus the shared secret
                    String checksumInput = "email"+email
                            + "liste"+"NewsletterLE"
                            + "code"+secretKey;

                    // Example: for an address E the hashed string is "email" + E +
                    // "listeNewsletterLE" + "code" + key, so the raw address is hashed while the
                    // URL carries its encoded form.
                    String checksum = MD5Utils.md5(checksumInput);

                    String url = urlTemplate.replace("[EMAIL]", Uri.encode(email))
                            .replace("[CHECKSUM]", checksum)
                            .replace("[NEWSLETTERID]", "NewsletterLE");

                    // The base URL is the template URL's scheme and host with path "/", because
                    // Retrofit needs a base URL ending in a slash; HttpUrl.get throws
                    // IllegalArgumentException for an unparsable URL.
                    ScalarService service = new Retrofit.Builder()
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .baseUrl(HttpUrl.get(url).resolve("/"))
                            .build()
                            .create(ScalarService.class);
                    service.getString(url).enqueue(new Callback<String>()
                    {
                        @Override
                        public void onFailure(Call<String> call, Throwable t)
                        {
                            // Reached on network errors, timeouts and cancellation; the re-enabled
                            // button lets the user try again.
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText("Anmeldung nicht erfolgreich. Bitte versuchen Sie es später noch einmal.");
                            saveButton.setEnabled(true);
                        }

                        @Override
                        public void onResponse(Call<String> call, Response<String> response)
                        {
                            // Only an HTTP 2xx whose body is exactly "OK" counts as success; any
                            // other status or body text falls through to the inline error.
                            if(response.isSuccessful() && response.body().equals("OK"))
                            {
                                parentActivity.showMessage("Anmeldung erfolgreich. Bitte bestätigen Sie die Anmeldung mit dem Link, den wir an Ihre E-Mail-Adresse gesendet haben.",Toast.LENGTH_LONG);
                                dismiss();
                            }
                            else
                            {
                                errorText.setVisibility(View.VISIBLE);
                                errorText.setText("Anmeldung nicht erfolgreich. Bitte versuchen Sie es später noch einmal.");
                            }
                            saveButton.setEnabled(true);
                        }
                    });
                }
            }
        });
        return view;
    }

}
