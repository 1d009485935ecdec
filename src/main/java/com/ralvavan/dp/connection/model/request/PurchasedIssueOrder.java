/*
 * Immutable sort setting for purchased issues. getColumnString gives the enum constant's name, and
 * "publicationDate" is the only column.
 */
package com.ralvavan.dp.connection.model.request;

import java.util.Arrays;

/**
 * The sort of the purchased issues: a column and a direction.
 */
public class PurchasedIssueOrder
{
    public enum PurchasedColumnOrderEnum
    {
        publicationDate
    }

    private final PurchasedColumnOrderEnum _column;
    private final boolean _orderAsc;

    public PurchasedIssueOrder(PurchasedColumnOrderEnum column, boolean orderAsc)
    {
        _column = column;
        _orderAsc = orderAsc;
    }

    public String getColumnString()
    {
        return _column.name();
    }

    public boolean getOrderAscBoolean()
    {
        return _orderAsc;
    }

    @Override
    public int hashCode()
    {
        // Hashes column and direction together, so two orders with the same settings hash alike.
        return Arrays.hashCode(new Object[]{_column, _orderAsc});
    }
}
