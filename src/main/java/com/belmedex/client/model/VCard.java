/*
 * Models a contact card as a flat list of typed fields. Field is the polymorphic base for JSON
 * handling: its int type picks the concrete class through getRealClass. The result is MultiField
 * for a list of strings, or MultiValuesField for named inner values. getFieldById finds a field by
 * its id.
 */
package com.belmedex.client.model;

import com.belmedex.client.json.JsonSerializer;

import java.util.ArrayList;
import java.util.HashMap;

public class VCard {

    public enum FieldTypes {
        FIELD_TYPE_ALL,
        FIELD_TYPE_NORMAL,
        FIELD_TYPE_MULTI,
        FIELD_TYPE_CUSTOM,
        FIELD_TYPE_MULTIVALUES
    }

    public ArrayList<Field> fields = new ArrayList<Field>();


    /**
     * Scans in list order and returns the first field whose id equals the argument, or null when
     * none matches or the list is empty.
     */
    public Field getFieldById(String id) {
        for (Field field: this.fields) {
            if (field.id.equals(id)) {
                return field;
            }
        }
        return null;
    }

    public static class Field implements JsonSerializer.IPolymorphBaseClass {

        public String id;
        public String value;
        public int type;

        /**
         * type is used as an ordinal index, so it must be 0 to 4; 0 maps to FIELD_TYPE_ALL.
         */
        public FieldTypes getType() {
            return FieldTypes.values()[this.type];
        }

        /**
         * typeId is cast to Integer and read as an ordinal. For example, 2 gives FIELD_TYPE_MULTI
         * and MultiField, while 3 and 4 both give MultiValuesField. FIELD_TYPE_NORMAL returns the
         * runtime class of this instance, and FIELD_TYPE_ALL (0) falls through to null.
         */
        public Class<?> getRealClass(Object typeId) {
            int t = (Integer) typeId;
            FieldTypes types = FieldTypes.values()[t];
            switch (types) {
                case FIELD_TYPE_NORMAL:
                    return getClass();
                case FIELD_TYPE_MULTI:
                    return MultiField.class;
                case FIELD_TYPE_MULTIVALUES:
                case FIELD_TYPE_CUSTOM:
                    return MultiValuesField.class;
            }
            return null;
        }

        /**
         * Returns "type", the same name as the int field that getType decodes.
         */
        public String getNameOfTypeId() {
            return "type";
        }
    }

    public static class MultiField extends Field {
        public ArrayList<String> values = new ArrayList<String>();
    }


    public static class MultiValuesField extends Field {
        public HashMap<String, InnerField> values = new HashMap<String, InnerField>();
        public static class InnerField {
            public String name;
            public String value;

            public InnerField() {

            }
            public InnerField(String name, String value) {
                this.name = name;
                this.value = value;
            }
        }
    }

}
