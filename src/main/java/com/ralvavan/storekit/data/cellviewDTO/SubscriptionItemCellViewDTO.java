package com.ralvavan.storekit.data.cellviewDTO;

import com.ralvavan.dp.kioskkit.model.Product;

/**
 * A subscription offer of the subscription list and the way its row looks.
 */
public class SubscriptionItemCellViewDTO {

    private final Product _product;
    private String _fromView;
    private boolean _enabled = true;
    private boolean _colorDarker;
    private boolean _lastInFamily;

    public SubscriptionItemCellViewDTO(Product product) {
        _product = product;
    }

    public Product getProduct() {
        return _product;
    }

    /**
     * @return the name of the view the subscription list was opened from (tracking)
     */
    public String getFromView() {
        return _fromView;
    }

    public void setFromView(String fromView) {
        _fromView = fromView;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    /**
     * Marks the offer as one the user already has: the row reads it from the product.
     */
    public void setSubscribed(boolean subscribed) {
        _product.setSubscribed(subscribed);
    }

    public boolean isColorDarker() {
        return _colorDarker;
    }

    public void setColorDarker(boolean colorDarker) {
        _colorDarker = colorDarker;
    }

    public boolean isLastInFamily() {
        return _lastInFamily;
    }

    public void setLastInFamily(boolean lastInFamily) {
        _lastInFamily = lastInFamily;
    }
}
