package com.ralvavan.dp.kioskkit;

/**
 * An SQLite trigger that a DAO installs around a write: the statement that creates it and the one
 * that drops it.
 */
abstract class Trigger {

    /**
     * @return the name of the trigger in the database.
     */
    protected abstract String getName();

    /**
     * @return the body of the trigger, from its event to its END.
     */
    protected abstract String getDefinition();

    public String getTriggerCreate() {
        return "CREATE TRIGGER IF NOT EXISTS " + getName() + " " + getDefinition();
    }

    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS " + getName();
    }
}
