package quarivia;

/** A named interval: expired once its milliseconds have passed since it was made or last reset. */
public final class VadTimer
{
    private final PhoneEngine core;
    private final long interval;
    private final String name;
    private long start;

    public VadTimer(PhoneEngine core, long interval, String name)
    {
        this.core = core;
        this.interval = interval;
        this.name = name;
        reset();
    }

    public boolean isExpired()
    {
        return PhoneEngine.nowMillis() - start >= interval;
    }

    public void reset()
    {
        start = PhoneEngine.nowMillis();
        if (core != null && core.logLevel > 6) core.log(7, "EVENT,timer " + name + " reset");
    }
}
