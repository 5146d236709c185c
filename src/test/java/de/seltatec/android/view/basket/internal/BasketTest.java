/*
 * Tests the basket component through the application's internal basket provider, which setup fills
 * before each test. Setup adds three products, two of them the same article, then opens component
 * 4 and idles the main looper so the basket fragment has a view. The helpers read views from
 * whatever fragment is current and rebuild list rows through the adapter. The first test checks
 * that the plus and minus buttons change amounts, that an amount below one removes the position
 * and its stored Realm product, and which view shows once the basket is empty. The second test
 * checks the mail intent the order button starts.
 */
package de.seltatec.android.view.basket.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProviderInternal;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.view.MainActivity;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The basket component and the order mail. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    private MainActivity activity;
    private BasketProviderInternal provider;

    @Before
    public void fillBasket() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast only works because the application's provider is the internal kind; every test
        // acts on its basket directly.
        provider = (BasketProviderInternal) ((SeltatecAndroidApplication) activity.getApplication()).basketProvider;
        provider.addToBasket(product("HT-4711", "Luft-Wasser-Wärmepumpe LW 8"));
        provider.addToBasket(product("SP-2001", "Pufferspeicher PS 500"));
        provider.addToBasket(product("HT-4711", "Luft-Wasser-Wärmepumpe LW 8"));   // the same article again
        activity.selectComponent(4);
        // The fragment switch is a pending transaction until the main looper runs.
        shadowOf(activity.getMainLooper()).idle();
    }

    private static Product product(String articleNumber, String title) {
        Product product = new Product();
        product.setArticleNumber(articleNumber);
        product.setTitle(title);
        return product;
    }

    /**
     * Only valid while the basket is the current component.
     */
    private View view(int id) {
        return activity.getCurrentComponentFragment().getView().findViewById(id);
    }

    private View row(int position) {
        ListView list = (ListView) view(R.id.listview_basket);
        // A null convertView makes the adapter build a fresh row bound to the current data. Each
        // call therefore reflects the amounts as they are now, and clicks on it act on that
        // position.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void basketListsPositionsAndChangesAmountsBelowOneRemoves() {
        // Three adds give two positions, because the repeated HT-4711 is merged into the first one
        // with amount 2.
        assertEquals(2, ((ListView) view(R.id.listview_basket)).getAdapter().getCount());
        assertEquals("Gesamt: 2 Positionen", ((TextView) view(R.id.textview_basket_price)).getText().toString());
        assertEquals("2", ((TextView) row(0).findViewById(R.id.edittext_basket_internal_amount)).getText().toString());

        // Plus takes HT-4711 from 2 to 3, and minus takes it back to 2.
        row(0).findViewById(R.id.button_basket_internal_plus).performClick();
        assertEquals(3, provider.getBasket().getPositions().get(0).getAmount());
        row(0).findViewById(R.id.button_basket_internal_minus).performClick();
        assertEquals(2, provider.getBasket().getPositions().get(0).getAmount());

        // SP-2001 has amount 1, so minus drops it below one and removes the position.
        row(1).findViewById(R.id.button_basket_internal_minus).performClick();
        assertEquals(1, provider.getBasket().getPositions().size());
        // The removed position's product is gone from Realm as well, leaving only HT-4711 stored.
        assertEquals(1, Realm.getDefaultInstance().where(Product.class).findAll().size());
        // The summary switches from the plural to the singular form.
        assertEquals("Gesamt: 1 Position", ((TextView) view(R.id.textview_basket_price)).getText().toString());

        // Two minus clicks take HT-4711 from 2 to 1 and then to 0, which empties the basket.
        row(0).findViewById(R.id.button_basket_internal_minus).performClick();
        row(0).findViewById(R.id.button_basket_internal_minus).performClick();
        assertEquals(View.VISIBLE, view(R.id.textview_basket_empty).getVisibility());
        assertEquals(View.GONE, view(R.id.listview_basket).getVisibility());
    }

    @Test
    public void orderButtonComposesTheMailWithTheBasket() {
        view(R.id.button_basket_order).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is a bare mailto: with no address; the recipient travels in EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"bestellung@kiosk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bestellung aus der Kiosk-App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body lists each position as amount, "x", article number, colon and title, one per
        // line in the basket's order. The body is passed as the failure message so a mismatch
        // prints it.
        assertTrue(body, body.contains("bitte liefern Sie:\n2x HT-4711: Luft-Wasser-Wärmepumpe LW 8\n1x SP-2001: Pufferspeicher PS 500\n"));
    }
}
