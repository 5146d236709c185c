/*
 * SimpleXML fills these public fields from the reply. The root gives the success flag and an
 * optional catalogs wrapper. Each catalog child of that wrapper gives an id and an access flag.
 */
package de.seltatec.android.store.reponse;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer to the subscription validation (SimpleXML):
 * &lt;subscriptions&gt;&lt;success&gt;true&lt;/success&gt;&lt;catalogs&gt;&lt;catalog id="..." access="true"/&gt;&lt;/catalogs&gt;&lt;/subscriptions&gt;
 */
@Root(name = "subscriptions", strict = false)
public class DefaultValidateSubscriptionsResponse {

    /**
     * Required by default, so a reply without a success element fails to parse rather than reading
     * as false.
     */
    @Element(name = "success")
    public boolean success;

    /**
     * With no catalogs element, validationList stays null and must be checked before validations
     * is read.
     */
    @Element(name = "catalogs", required = false)
    public DefaultSubscriptionValidationList validationList;

    @Root(strict = false)
    public static class DefaultSubscriptionValidationList {

        @ElementList(entry = "catalog", inline = true, required = false)
        public List<DefaultSubscriptionValidation> validations;

        @Root(name = "catalog", strict = false)
        public static class DefaultSubscriptionValidation {

            @Attribute(name = "id")
            public String id;

            @Attribute(name = "access")
            public boolean access;
        }
    }
}
