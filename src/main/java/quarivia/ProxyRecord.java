package quarivia;

/** One entry of the Logger queue: the level, the text and the flag passed on to the engine's log. */
public final class ProxyRecord
{
    int index;
    String name;
    boolean enabled;
}
