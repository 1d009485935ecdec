package com.ralvavan.dp.reader.layoutelements.quizz.elementquiz;

import java.util.HashMap;
import java.util.Map;

/**
 * The checkbox of a quiz answer: which of its images are checked.
 */
public class LECheckbox {

    private final Map<String, Boolean> _checks = new HashMap<>();

    public void updateCheck(String contentId, boolean check) {
        _checks.put(contentId, check);
    }

    /**
     * @return true if another image of the checkbox stays checked once this one is unchecked
     */
    public boolean canBeUncheck(String contentId) {
        for (Map.Entry<String, Boolean> entry : _checks.entrySet()) {
            if (!entry.getKey().equals(contentId) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }
}
