package com.ralvavan.utils.dao;

/**
 * Selection criteria of a repository query.
 */
public interface ObjectCriteria {

    /** @return the SQL conditions of the WHERE clause */
    String getStringConditions();
}
