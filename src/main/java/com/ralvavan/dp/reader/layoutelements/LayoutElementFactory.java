package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.pdf.LEPDF;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

/**
 * Creates the layout element that shows a description.
 */
public class LayoutElementFactory {

    /**
     * @return the layout element, or null for a description of no known kind
     */
    public static LayoutElement<?> getLayoutElement(LayoutElementDescription description, Context context) {
        if (description instanceof LEPDFDescription) {
            return new LEPDF(context, (LEPDFDescription) description);
        }
        return null;
    }
}
