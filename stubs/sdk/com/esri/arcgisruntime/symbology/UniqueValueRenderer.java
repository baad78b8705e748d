// Stand-in for the Esri ArcGIS Runtime SDK's UniqueValueRenderer (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

import java.util.ArrayList;
import java.util.List;

/** The field names and unique values that pick a graphic's symbol, else the default; nothing is drawn here. */
public class UniqueValueRenderer extends Renderer {

    private final List<String> fieldNames = new ArrayList<>();
    private final List<UniqueValue> uniqueValues = new ArrayList<>();

    public UniqueValueRenderer(List<String> fieldNames, List<UniqueValue> uniqueValues, String defaultLabel,
                               Symbol defaultSymbol) {
        if (fieldNames != null) {
            this.fieldNames.addAll(fieldNames);
        }
        if (uniqueValues != null) {
            this.uniqueValues.addAll(uniqueValues);
        }
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<UniqueValue> getUniqueValues() {
        return uniqueValues;
    }

    public static class UniqueValue {

        public UniqueValue(String description, String label, Symbol symbol, List<Object> values) {
        }
    }
}
