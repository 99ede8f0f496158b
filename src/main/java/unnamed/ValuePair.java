/*
 * Immutable pair of an arbitrary first value and a Serializable second value, with value equality,
 * a hash that combines both parts and a text form such as (a, b).
 */
package unnamed;

import java.io.Serializable;

public final class ValuePair implements Serializable {
    public final Object first;
    public final Serializable second;

    public ValuePair(Object a, Serializable b) {
        this.first = a;
        this.second = b;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        // Only another ValuePair can be equal; each part is compared with areEqual, so two null
        // parts count as equal.
        if (!(obj instanceof ValuePair)) return false;
        ValuePair pair = (ValuePair) obj;
        return AppHelpers.areEqual(this.first, pair.first)
            && AppHelpers.areEqual(this.second, pair.second);
    }

    @Override
    public final int hashCode() {
        // A null part hashes as 0. Multiplying the first hash by 31 makes the order of the parts
        // matter, so swapped pairs usually hash differently; example: part hashes 2 and 5 give
        // 2*31+5 = 67.
        int hashCode = this.first == null ? 0 : this.first.hashCode();
        int iHashCode = hashCode * 31;
        Serializable b = this.second;
        return iHashCode + (b != null ? b.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
