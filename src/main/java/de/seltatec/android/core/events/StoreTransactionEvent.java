package de.seltatec.android.core.events;

/**
 * Posted on the EventBus by the store provider: a purchase started or succeeded, or a subscriber's
 * access was granted or refused (with a message for the user).
 */
public class StoreTransactionEvent {

    /**
     * The subscription types also report a subscriber's access being granted or refused. The
     * message is what is shown to the user.
     */
    public enum StoreEventType {
        PURCHASE_SINGLE_ISSUE_INITIATED,
        PURCHASE_SINGLE_ISSUE_SUCCESS,
        PURCHASE_SUBSCRIPTION_SUCCESS,
        PURCHASE_SUBSCRIPTION_ERROR
    }

    private StoreEventType eventType;
    /**
     * The product the event belongs to. It is left null when it is not set.
     */
    private String productId;
    private String message;

    public StoreEventType getEventType() {
        return eventType;
    }

    public void setEventType(StoreEventType eventType) {
        this.eventType = eventType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
