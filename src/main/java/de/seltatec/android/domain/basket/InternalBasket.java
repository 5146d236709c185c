package de.seltatec.android.domain.basket;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm model for the app's one internal basket.
 */
public class InternalBasket extends RealmObject {

    /**
     * Initialised so a new basket starts with an empty list of lines rather than null.
     */
    private RealmList<InternalBasketPosition> positions = new RealmList<>();

    public RealmList<InternalBasketPosition> getPositions() {
        return positions;
    }
}
