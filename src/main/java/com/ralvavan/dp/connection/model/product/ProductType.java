package com.ralvavan.dp.connection.model.product;

/**
 * The product types asked for with "applicationProduct/get".
 */
public enum ProductType
{
    ISSUE, SUBSCRIPTION
}
