// Stand-in for the Esri ArcGIS Runtime SDK's UniqueValueRenderer (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.mapping.view.Graphic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The symbol of the first unique value whose values equal the graphic's attributes at the field names, else the default. */
public class UniqueValueRenderer extends Renderer {

    private final List<String> fieldNames = new ArrayList<>();
    private final List<UniqueValue> uniqueValues = new ArrayList<>();
    private final String defaultLabel;
    private final Symbol defaultSymbol;

    public UniqueValueRenderer(List<String> fieldNames, List<UniqueValue> uniqueValues, String defaultLabel,
                               Symbol defaultSymbol) {
        if (fieldNames != null) {
            this.fieldNames.addAll(fieldNames);
        }
        if (uniqueValues != null) {
            this.uniqueValues.addAll(uniqueValues);
        }
        this.defaultLabel = defaultLabel;
        this.defaultSymbol = defaultSymbol;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<UniqueValue> getUniqueValues() {
        return uniqueValues;
    }

    @Override
    public Symbol getSymbol(Graphic graphic) {
        for (UniqueValue uniqueValue : uniqueValues) {
            boolean matches = !fieldNames.isEmpty() && uniqueValue.values.size() == fieldNames.size();
            for (int i = 0; matches && i < fieldNames.size(); i++) {
                matches = Objects.equals(graphic.getAttributes().get(fieldNames.get(i)), uniqueValue.values.get(i));
            }
            if (matches) {
                return uniqueValue.symbol;
            }
        }
        return defaultSymbol;
    }

    public static class UniqueValue {

        private final String description;
        private final String label;
        private final Symbol symbol;
        private final List<Object> values;

        public UniqueValue(String description, String label, Symbol symbol, List<Object> values) {
            this.description = description;
            this.label = label;
            this.symbol = symbol;
            this.values = new ArrayList<>(values);
        }
    }
}
