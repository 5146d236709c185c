/*
 * Adds a share submenu with one mail entry to a reader menu. onPrepareSubMenu rebuilds that entry
 * each time and stores it in shareItem. A click on the entry runs shareByMail, which reads the
 * configured subject and body, fills in book and account placeholders, builds a sharing link and
 * opens a chooser of mail apps.
 */
package de.seltatec.android.view.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.model.book.Seltatec;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderShareActionProvider extends ActionProvider
        implements MenuItem.OnMenuItemClickListener
{
    private Context context;

    private MenuItem shareItem;
    private Seltatec book;

    public ReaderShareActionProvider(Context context, Seltatec book) {
        super(context);
        this.context = context;
        this.book = book;
    }


    @Override
    public View onCreateActionView() {
        // Returning null leaves the item as a plain menu entry whose submenu comes from hasSubMenu
        // and onPrepareSubMenu.
        return null;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Cleared first because the same submenu can be prepared more than once, and without this
        // the mail entries would stack up.
        subMenu.clear();

        // The icon gets an explicit black colour only when the header icon colour is exactly
        // white; any other colour uses the header menu style.
        if(context.getResources().getColor(R.color.LVBColorHeaderIcons) == Color.WHITE)
        {
            shareItem = ImageUtils.addMenuItemWithTitle(subMenu, "sharemenu/icon_mail.svg", "Per E-Mail empfehlen", Color.BLACK, context);
        }
        else
        {
            shareItem = ImageUtils.addHeaderMenuItem(subMenu, "sharemenu/icon_mail.svg", "Per E-Mail empfehlen", context);
        }
        shareItem.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item == shareItem) {
            shareByMail();
        }
        // Returns true for every item, so the click counts as handled even when it is not
        // shareItem.
        return true;
    }

    private void shareByMail()
    {
        // The cast requires context to be an Activity whose application is the app's own
        // application class.
        JSONObject smObj = ((SeltatecAndroidApplication)((Activity)context).getApplication()).configuration.getShareMenuSettings();

        String subject = "";
        String body = "";
        String customerId = "";
        String sourceId = "";

        // Keys are read in order, and on the first missing one that key and the later ones keep
        // their empty defaults, so a missing CustomerId leaves all four empty.
        try
        {
            customerId = smObj.getString("CustomerId");
            sourceId = smObj.getString("SourceId");
            subject = smObj.getString("MailPublicationSubject");
            body = smObj.getString("MailPublicationBody");
        }
        catch (JSONException e)
        {
            Log.e("EREADER", "could not get share menu settings: "+ Log.getStackTraceString(e));
        }

        String bookId = book.getId();
        // The shared link always points at page 1, whatever page is open.
        String bookPage = "1";

        String socialUrl = "https://apps.sharing.example/sharing/?customerId=[CUSTOMER_ID]&sourceType=APP&sourceId=[SOURCE_ID]&publicationId=[BOOK_ID]&publicationPage=[BOOK_PAGE]&targetService=MAIL";

        // replace inserts the ids and titles literally, "$" and "\" included.
        socialUrl = socialUrl.replace("[BOOK_ID]", bookId);
        socialUrl = socialUrl.replace("[BOOK_PAGE]", bookPage);

        String mailSubject = subject.replace("[BOOK_ID]", bookId);
        mailSubject = mailSubject.replace("[BOOK_TITLE]", book.getTitle());

        String mailBody = body.replace("[BOOK_ID]", bookId);
        mailBody = mailBody.replace("[BOOK_TITLE]", book.getTitle());

        socialUrl = socialUrl.replace("[CUSTOMER_ID]", customerId);
        socialUrl = socialUrl.replace("[SOURCE_ID]", sourceId);

        // Runs after all link placeholders are filled, so the body receives the finished URL.
        mailBody = mailBody.replace("[SOCIAL_URL]", socialUrl);

        // These are real newlines, so the replacement below leaves them untouched.
        mailBody += "\n\n";

        // The configured body contains literal "\n" sequences
        mailBody = mailBody.replace("\\n", System.getProperty("line.separator"));

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle mail
        // addresses.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);

        // The chooser title reuses the menu item's title, so onPrepareSubMenu must already have
        // created shareItem.
        context.startActivity(Intent.createChooser(emailIntent, shareItem.getTitle()));
    }
}
