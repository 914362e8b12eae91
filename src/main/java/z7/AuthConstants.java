/*
 * Compile-time constants, so Java callers get these values inlined when they are built.
 */
package z7;

public final class AuthConstants
{
    /** The key issued for the handwriting SDK; it is not part of this source. */
    public static final String LICENSE = "";

    /** The user name the editor and the writing pad log in with. */
    public static final String USER = "ywy";
}
