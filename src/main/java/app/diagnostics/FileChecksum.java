/*
 * Immutable pair of a file name and its checksum text, built from one name=value line of the
 * checksum list. Two instances are equal only when both parts match, nulls included, and toString
 * rebuilds the name=value form.
 */
package app.diagnostics;

public final class FileChecksum
{
    private final String name;
    private final String value;

    public
    FileChecksum(
            final String name,
            final String value)
    {
        this.name = name;
        this.value = value;
    }

    public final String
    getName()
    {
        return this.name;
    }

    @Override
    public final String
    toString()
    {
        return new StringBuilder()
                .append(this.name)
                .append("=")
                .append(this.value)
                .toString();
    }

    /**
     * Folds value, then name, with the usual multiplier of 31, consistent with equals. For
     * example, a null value and name "a" give 31*1+0 = 31, then 31*31+97 = 1058.
     */
    @Override
    public final int
    hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        return result;
    }

    @Override
    public final boolean
    equals(
            final Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (!(obj instanceof FileChecksum))
            return false;

        FileChecksum other = (FileChecksum) obj;

        // Null-safe: two null values count as equal, while a null and a non-null value do not.
        if (this.value == null)
        {
            if (other.value != null)
                return false;
        }
        else if (!this.value.equals(other.value))
        {
            return false;
        }

        if (this.name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!this.name.equals(other.name))
        {
            return false;
        }

        return true;
    }
}
