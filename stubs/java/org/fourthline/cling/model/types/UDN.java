// Stand-in for org.fourthline.cling.model.types.UDN (Cling UPnP stack): a unique device name,
// "uuid:<identifier>", equal by identifier.
package org.fourthline.cling.model.types;

public class UDN {
    public static final String PREFIX = "uuid:";

    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    public String getIdentifierString() {
        return identifierString;
    }

    /** Parses "uuid:<identifier>"; a value without the prefix is taken as the identifier. */
    public static UDN valueOf(String udnString) {
        String s = udnString.trim();
        if (s.startsWith(PREFIX))
            s = s.substring(PREFIX.length());
        return new UDN(s);
    }

    @Override
    public String toString() {
        return PREFIX + identifierString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
    }

    @Override
    public int hashCode() {
        return identifierString.hashCode();
    }
}
