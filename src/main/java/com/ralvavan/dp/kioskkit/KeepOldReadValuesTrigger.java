package com.ralvavan.dp.kioskkit;

/**
 * Keeps an issue's read flag, and its read date when one is stored, when the issue is written again
 * from the server, which knows nothing about them.
 */
class KeepOldReadValuesTrigger extends Trigger {

    @Override
    protected String getName() {
        return "keep_old_read_values";
    }

    @Override
    protected String getDefinition() {
        return "AFTER UPDATE ON Issue FOR EACH ROW BEGIN "
                + "UPDATE Issue SET read = OLD.read, readDate = COALESCE(OLD.readDate, NEW.readDate) WHERE id = NEW.id; END";
    }
}
