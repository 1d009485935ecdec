package com.ralvavan.dp.kioskkit;

/**
 * Keeps a product's subscribed flag when the product is written again from the catalogue, which
 * does not say what the user subscribed to.
 */
class KeepProductSubscribedValueTrigger extends Trigger {

    @Override
    protected String getName() {
        return "keep_product_subscribed_value";
    }

    @Override
    protected String getDefinition() {
        return "AFTER UPDATE ON Product FOR EACH ROW BEGIN "
                + "UPDATE Product SET isSubscribed = OLD.isSubscribed WHERE id = NEW.id; END";
    }
}
