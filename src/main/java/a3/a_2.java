package a3;

/** A name and value pair, sent as one form field. */
public class a_2
{
    public final String name;
    public final String value;

    public a_2(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
}
