// Stand-in for org.fourthline.cling.support.model.DIDLObject (Cling support library): only its
// Class, the dotted UPnP class name of a DIDL-Lite object such as "object.item.imageItem".
package org.fourthline.cling.support.model;

public abstract class DIDLObject {
    public static class Class {
        protected String value;

        public Class(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Class && value.equals(((Class) o).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
