// Stand-in for org.fourthline.cling.model.types.ServiceType (Cling UPnP stack): a service type,
// "urn:<namespace>:service:<type>:<version>".
package org.fourthline.cling.model.types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceType {
    private static final Pattern PATTERN = Pattern.compile("urn:([^:]+):service:([^:]+):([0-9]+)");

    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    /** True for the same namespace and type, in this version or a later one. */
    public boolean implementsVersion(ServiceType that) {
        return that != null && namespace.equals(that.namespace) && type.equals(that.type)
                && version >= that.version;
    }

    /**
     * Only strict matches parse here, failing with IllegalArgumentException; Cling's valueOf also
     * accepts some malformed strings and throws InvalidValueException.
     */
    public static ServiceType valueOf(String s) {
        Matcher m = PATTERN.matcher(s.trim());
        if (!m.matches())
            throw new IllegalArgumentException("Can't parse service type string: " + s);
        return new ServiceType(m.group(1), m.group(2), Integer.parseInt(m.group(3)));
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceType))
            return false;
        ServiceType that = (ServiceType) o;
        return version == that.version && namespace.equals(that.namespace) && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
