package quarivia;

/** TCP SIP transport. */
public class TTCP
{
}
