package stubs;

/**
 * STAND-IN for the LEADTOOLS converter jar. LEADTOOLS is a licensed engine and no licence key can be
 * checked here, so every conversion is refused with exit code 2.
 * Run as: java -jar ltconverter.jar <in> <out> <key> <leadtools dir>
 */
public class LtConverter
{
    public static void main(String[] args)
    {
        System.err.println("LEADTOOLS converter: licence key " + (args.length > 2 ? "'" + args[2] + "' " : "")
                + "not accepted, conversion refused");
        System.exit(2);
    }
}
