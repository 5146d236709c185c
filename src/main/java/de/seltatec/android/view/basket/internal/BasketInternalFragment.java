/*
 * Shows the shopping basket as a list with a summary of its positions and an order button, and
 * applies amount changes coming from the list rows. onCreateView takes the basket provider from
 * the application, wires the adapter to the provider's position list and calls updateView. Each
 * amount change and each resume also go through updateView, which switches between showing the
 * list and showing the empty text.
 */
package de.seltatec.android.view.basket.internal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.basket.BasketProviderInternal;
import de.seltatec.android.view.AppComponentFragment;

public class BasketInternalFragment extends AppComponentFragment implements BasketInternalAdapter.BasketPositionAmountChangeListener {

    private BasketProviderInternal providerInternal;

    private ListView listView;
    private BasketInternalAdapter adapter;
    private TextView emptyView;
    private LinearLayout buttonsLayout;
    private TextView priceView;
    private TextView orderButton;

    @Override
    public void onAmountChanged(int newAmount, int position) {
        // The provider updates its data first; updateView then refreshes the adapter, which reads
        // the same position list.
        providerInternal.updateAmount(newAmount, position);
        updateView();
    }

    /**
     * Stores the component id in the arguments bundle under "appComponentId" so it survives when
     * the fragment is re-created.
     */
    public static BasketInternalFragment newInstance(int appComponentId) {
        BasketInternalFragment fragment = new BasketInternalFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application's provider must be a BasketProviderInternal, otherwise this cast throws.
        providerInternal =
                (BasketProviderInternal) ((SeltatecAndroidApplication)getActivity().getApplication()).basketProvider;

        View view = inflater.inflate(R.layout.fragment_basket, container, false);
        emptyView = view.findViewById(R.id.textview_basket_empty);
        buttonsLayout = view.findViewById(R.id.layout_basket_buttons);
        priceView = view.findViewById(R.id.textview_basket_price);

        listView = view.findViewById(R.id.listview_basket);
        adapter = new BasketInternalAdapter(getActivity(), providerInternal.getBasket().getPositions());
        adapter.setListener(this);
        listView.setAdapter(adapter);

        orderButton = view.findViewById(R.id.button_basket_order);
        // For a notepad basket with MailRequestEnabled set to false, the button is hidden but
        // keeps its layout space. A missing key counts as true, so in that case the button stays
        // active.
        if (providerInternal.getBasketType() == BasketProvider.BasketType.NOTEPAD && !providerInternal.getConfiguration().optBoolean("MailRequestEnabled",true)) {
            orderButton.setVisibility(View.INVISIBLE);
        }
        else {
            orderButton.setOnClickListener(new TextView.OnClickListener() {
                @Override
                public void onClick(View v) {
                    providerInternal.sendBasketEmail(getActivity());
                }
            });
        }

        updateView();

        return view;
    }

    private void updateView() {
        int positionCount = providerInternal.getBasket().getPositions().size();
        if (positionCount > 0) {
            // populate view
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);

            String priceStr = getString(R.string.lvb_basket_positions_total_label) + ": ";
            // One position uses the singular text; three positions, for example, fill the plural
            // text with 3.
            if (positionCount == 1) {
                priceStr += getString(R.string.lvb_basket_positions_total_singular);
            } else {
                priceStr += String.format(getString(R.string.lvb_basket_positions_total_plural), positionCount);
            }
            priceView.setText(priceStr);

            adapter.notifyDataSetChanged();

        } else {
            // no data
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the screen view and refreshes the view, so the basket is redrawn from the
        // provider's current data on every resume.
        application.statisticsProvider.logScreenView("Warenkorb", null);
        updateView();
    }
}
