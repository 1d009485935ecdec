package com.ralvavan.dp.kioskkit;

/**
 * Keeps an issue's read flag and read date when the issue is written again from the server, which
 * knows nothing about them.
 */
class KeepOldReadValuesTrigger extends Trigger {

    @Override
    protected String getName() {
        return "keep_old_read_values";
    }

    @Override
    protected String getDefinition() {
        return "AFTER UPDATE ON Issue FOR EACH ROW BEGIN "
                + "UPDATE Issue SET read = OLD.read, readDate = OLD.readDate WHERE id = NEW.id; END";
    }
}
