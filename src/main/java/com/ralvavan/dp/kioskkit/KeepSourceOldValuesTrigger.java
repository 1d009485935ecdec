package com.ralvavan.dp.kioskkit;

/**
 * Keeps a source's url and DRM when the source is written again without them (the server leaves
 * them empty when it does not send the content).
 */
class KeepSourceOldValuesTrigger extends Trigger {

    @Override
    protected String getName() {
        return "keep_source_old_values";
    }

    @Override
    protected String getDefinition() {
        return "AFTER UPDATE ON Source FOR EACH ROW WHEN (NEW.url IS NULL OR NEW.url = '') BEGIN "
                + "UPDATE Source SET url = OLD.url, drm = OLD.drm WHERE internalId = NEW.internalId; END";
    }
}
