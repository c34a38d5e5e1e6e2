/*
 * Plain mutable holder of a string value, a label and a count, starting as empty strings and zero.
 */
package quarivia;

public final class SettingsHolder
{
    public String value = "";
    public String label = "";
    public int count = 0;
}
