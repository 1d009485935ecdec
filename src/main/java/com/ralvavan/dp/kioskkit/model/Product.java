/*
 * Keeps a store product row and rebuilds it from server ProductInfo. updateProductFromProductInfo
 * copies the server values, serializes the title ids into a blob, and swaps in a new Sku while
 * keeping a known price. It also builds the sub-products into an in-memory list that points back
 * at this product. On loaded rows, the sub-products come instead from the lazy foreign collection
 * that ORMLite fills by the subscribe_family column, and getSubscriptions prefers that collection.
 * Equality and hashing go by id only.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Database model of a product sold in the store: a single issue or a subscription. The
 * subscriptions of one family point at their family product through subscribe_family.
 */
@DatabaseTable(tableName = Product.DB_TABLE_NAME)
public class Product implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Product";

    public static final String ID_FIELD_NAME = "id";
    public static final String LABEL_FIELD_NAME = "label";
    public static final String KIND_FIELD_NAME = "kind";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String TYPE_OF_ISSUE_FIELD_NAME = "typeOfIssue";
    public static final String SUBSCRIPTION_INTERVAL_FIELD_NAME = "subscriptionInterval";
    public static final String SUBSCRIBED_FIELD_NAME = "isSubscribed";
    public static final String INTERNAL_PRICE_OBJECT_FIELD_NAME = "internalPriceObject";
    public static final String SUBSCRIPTION_FAMILY_FIELD_NAME = "subscribe_family";
    public static final String TITLE_IDS_FIELD_NAME = "titleIds";
    public static final String GLOBAL_LICENCE_FIELD_NAME = "globalLicence";

    /** Prefix of the ids given to the families made on the device, see {@link #getAutoId()}. */
    private static final String AUTO_ID_PREFIX = "auto";

    @DatabaseField(id = true, columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = LABEL_FIELD_NAME, dataType = DataType.STRING)
    protected String _label;

    @DatabaseField(columnName = KIND_FIELD_NAME, dataType = DataType.STRING)
    protected String _kind;

    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.STRING)
    protected String _type = "";

    @DatabaseField(columnName = TYPE_OF_ISSUE_FIELD_NAME, dataType = DataType.STRING)
    protected String _typeOfIssue;

    @DatabaseField(columnName = SUBSCRIPTION_INTERVAL_FIELD_NAME, dataType = DataType.STRING)
    protected String _subscriptionInterval;

    @DatabaseField(columnName = SUBSCRIBED_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _subscribed;

    @DatabaseField(columnName = INTERNAL_PRICE_OBJECT_FIELD_NAME, dataType = DataType.STRING)
    protected String _internalPriceObject;

    @DatabaseField(columnName = GLOBAL_LICENCE_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _globalLicence;

    @DatabaseField(columnName = TITLE_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _titleIdsBin;

    @DatabaseField(index = true, foreign = true, foreignAutoRefresh = true)
    protected Sku _sku;

    /**
     * A self reference to the family product. Limiting auto refresh to one level stops ORMLite
     * from following family links any further when a row is loaded.
     */
    @DatabaseField(columnName = SUBSCRIPTION_FAMILY_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    protected Product _subscriptionFamily;

    /**
     * A lazy collection of the products whose family column points at this one. ORMLite sets it on
     * loaded objects, and it is null on objects built in code.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "_subscriptionFamily")
    protected ForeignCollection<Product> _subscriptions;

    /** Sub-products read from the server, before they are saved. */
    private List<Product> _subscriptionsList;

    public Product() {
    }

    /**
     * Returns "auto" followed by a fresh random UUID string, 40 characters in all, so ids made on
     * the device can be told apart by their prefix.
     */
    public static String getAutoId() {
        return AUTO_ID_PREFIX + UUID.randomUUID().toString();
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        this._label = label;
    }

    public String getKind() {
        return _kind;
    }

    public void setKind(ConnectionGlobals.ProductKind kind) {
        this._kind = kind != null ? kind.getProductKind() : null;
    }

    public String getSubscriptionInterval() {
        // A null interval is reported as an empty string.
        return _subscriptionInterval != null ? _subscriptionInterval : "";
    }

    public boolean isSubscribed() {
        return _subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this._subscribed = subscribed;
    }

    public boolean isGlobalLicence() {
        return _globalLicence;
    }

    @SuppressWarnings("unchecked")
    public List<String> getTitleIDs() {
        // Decodes the blob on each call; a null or unreadable blob gives a new empty list.
        List<String> titleIds = (List<String>) FastSerializer.fromByteArray(_titleIdsBin);
        return titleIds != null ? titleIds : new ArrayList<String>();
    }

    public Sku getSku() {
        return _sku;
    }

    public void setSku(Sku sku) {
        this._sku = sku;
    }

    public String getPrice() {
        // The price lives on the Sku, so a product with no Sku has a null price.
        return _sku != null ? _sku.getPrice() : null;
    }

    public Product getSubscriptionFamily() {
        return _subscriptionFamily;
    }

    public void setSubscriptionFamily(Product subscriptionFamily) {
        this._subscriptionFamily = subscriptionFamily;
    }

    public Collection<Product> getSubscriptions() {
        // Loaded rows use the database collection, while objects built from server data use the
        // list made in updateProductFromProductInfo. The result is null if neither is set.
        if (_subscriptions != null) {
            return _subscriptions;
        }
        return _subscriptionsList;
    }

    /**
     * Copies the server's values on this product; its subscription flag and family stay.
     */
    public void updateProductFromProductInfo(ProductInfo productInfo) {
        _id = productInfo.getProductId();
        _label = productInfo.getLabel();
        _kind = productInfo.getKind();
        _subscriptionInterval = productInfo.getSubscriptionInterval();
        // The ids are copied into an ArrayList so that a serializable list is stored. A null title
        // id list from the server throws here.
        _titleIdsBin = FastSerializer.toByteArray(new ArrayList<>(productInfo.getTitleIds()));
        // With no Sku from the server, the current Sku stays.
        if (productInfo.getSku() != null) {
            Sku sku = new Sku.Builder(productInfo.getSku()).build();
            // Sku equality is by store product id only, so when the store product stays the same,
            // the price already fetched is carried over to the new Sku.
            if (_sku != null && _sku.equals(sku)) {
                sku.setPrice(_sku.getPrice());
            }
            _sku = sku;
        }
        // Each call replaces the previous list. Each sub-product is built by this same method, so
        // nested sub-products are handled the same way, and each one is pointed back at this
        // product.
        _subscriptionsList = new ArrayList<>();
        for (ProductInfo subscriptionInfo : productInfo.getSubscriptionProducts()) {
            Product subscription = getProductFromProductInfo(subscriptionInfo);
            subscription.setSubscriptionFamily(this);
            _subscriptionsList.add(subscription);
        }
    }

    public static Product getProductFromProductInfo(ProductInfo productInfo) {
        Product product = new Product();
        product.updateProductFromProductInfo(productInfo);
        return product;
    }

    @Override
    public int hashCode() {
        // The hash is the table name's hash plus the id's hash; with a null id, only the table
        // name's hash is left.
        return DB_TABLE_NAME.hashCode() + (_id != null ? _id.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by id, and a product with a null id equals no product, itself included.
        return o instanceof Product && _id != null && _id.equals(((Product) o).getId());
    }

    @Override
    public String toString() {
        return "[Product id=" + _id + ", label=" + _label + ", sku=" + (_sku != null ? _sku.getProductId() : null) + "]";
    }
}
