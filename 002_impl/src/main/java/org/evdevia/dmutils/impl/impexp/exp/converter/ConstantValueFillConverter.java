/*
 * Fills an export column with one constant string in every data row, from row 0 through the
 * top-level block's highest data row.
 */
package org.evdevia.dmutils.impl.impexp.exp.converter;

import java.util.ArrayList;
import java.util.List;

import org.evdevia.dmutils.api.exp.DataExportColumn;
import org.evdevia.dmutils.api.exp.ExportBlock;
import org.evdevia.dmutils.api.exp.ExportConverter;

public class ConstantValueFillConverter implements ExportConverter {

    private String fillValue;

    public ConstantValueFillConverter(String fillValue) {
        this.fillValue = fillValue;
    }

    public void convert(DataExportColumn exportColumn) {
        ExportBlock superParent = exportColumn.getSuperParent();
        // With no super parent, -1 makes the loop run zero times; a max data row of 2 fills rows
        // 0, 1 and 2.
        int maxDataRow = (superParent != null) ? superParent.getMaxDataRow() : -1;
        for (int n = 0; n <= maxDataRow; n++) {
            exportColumn.setValue(n, fillValue);
        }
    }

    /**
     * Ignores the given data and always returns a new empty list.
     */
    public List<Object> convertData(Object data) {
        return new ArrayList<Object>();
    }

}
