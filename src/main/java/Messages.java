/**
 * Holds the text that follows a rank below first in the congratulation message.
 */
public final class Messages
{

    public Messages()
    {
    }

    public static String championSuffix = " WWE(TM) Superstar in the world!";

}
