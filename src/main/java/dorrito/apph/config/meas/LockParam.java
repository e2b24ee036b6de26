package dorrito.apph.config.meas;

import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.threadmanager.Helper;

/**
 * Class for storage of the PID settings and the
 * {@link LockParam#getResistanceString} methods
 *
 */
public class LockParam {
    /**
     * These constants describe a 10-bit grid starting at 538 with steps of 244; roundResistance
     * only uses RN as a starting value and then replaces all three.
     */
    private static final double RMIN    = 538;
    private static final double RSTEP   = 244;
    /**
     * 2^10 - 2 = 1022, the highest step index on that grid.
     */
    private static final double RN      = Math.pow(2,10)-2;
    public double r1,r2,r3;
    public double omega;
    /**
     * cN is 1-based; getC reads index cN-1, so 0 or a value past the list length throws.
     */
    public int cN = 0;

    /**
     * Creates the lock parameters from the three resistances, the capacity index and omega.
     * @param r1
     * @param r2
     * @param r3
     * @param cN 1-based index into the capacity list
     * @param omega
     */
    public LockParam(double r1, double r2, double r3, int cN, double omega) {
        this.r1 = r1;
        this.r2 = r2;
        this.r3 = r3;
        this.cN = cN;
        this.omega = omega;
    }

    /**
     * Return the capacity for the feedback filters, potentially by looking
     * into the currently connected device too.
     *
     * @return Capacity
     */
    public double getC() {
        // The capacity list is queried from the device on each call when the firmware supports it,
        // so getC costs a round trip and depends on the current connection.
        if (APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.get().getDevice().getFirmwareVersion(), "0.4.92")) {
            // Since firmware 0.4.92, we have this new Query...
            String[] cStrings = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_LOOPC_LIST)
                    .asString().split(",");
            double[] c = new double[cStrings.length];
            for (int i =0; i < cStrings.length; i++) {
                // Entries that fail to parse become -1 instead of throwing.
                c[i] = Helper.str2Double(cStrings[i], -1);
            }
            // The device list is 0-based while cN is 1-based.
            return c[cN-1];
        } else {
            // If such a query is not available, we access the capacity list from the presets
            // TODO: What about other types of devices?!
            return ConnectionHandler.getCurrentDevice().getAnalogBoard().getCArray()[cN-1];
        }
    }

    /**
     * Snap a desired resistance to the discrete grid imposed by the 10 Bit control of the
     * integrated resistances.
     * @param r the resistance to be snapped to a valid/realizable physical resistance
     * @return snapped resistance
     */
    public static double roundResistance(double r) {

        double Rmin = RMIN, Rstep = RSTEP, Rn = RN;


        // The grid used is 0 to 1024 steps of 97.65625 Ω, i.e. 0 to 100000 Ω; for example r = 1000
        // gives round(10.24) = 10 steps, so 976.5625 Ω.
        Rmin = 0;
        Rstep = 97.65625;
        Rn = 1024;

        double nbr = Math.round((r-Rmin)/Rstep);
        // Inputs outside the grid are clamped to its ends rather than rejected.
        if (nbr < 0) nbr = 0;
        if (nbr > Rn) nbr = Rn;
        return Rmin+nbr*Rstep;
    }

    @Override
    public String toString() {
        String r1S = getResistanceString(r1);
        String r2S = getResistanceString(r2);
        String r3S = getResistanceString(r3);
        // getC is called twice here, so two device queries may be sent for one string.
        String cS = getCapacityString(getC());
        String fnS = getFrequencyString(omega/2/Math.PI);
        // Damping ζ = R2·C·ω/2; for example R2 = 1000 Ω, C = 1 nF and ω = 1e6 rad/s give ζ = 0.5.
        double zeta = r2*getC()*omega/2;

        return String.format("R1=%s, R2=%s, R3=%s, C=%s -> fn=%s, ζ=%.2f", r1S, r2S, r3S, cS, fnS, zeta);
    }

    /**
     * Look into the parameter to decide if in mOhm, Ohm, kOhm or MOhm is more appropriate
     * @param r1
     * @return
     */
    public static String getResistanceString(double r1) {
        // The thresholds switch units and precision, so 1500 Ω prints as "1.5kΩ" while 15000 Ω
        // prints as "15kΩ".
        if (r1 < 1) return String.format("%.0fmΩ", r1 * 1000);
        else if (r1 < 1000) return String.format("%.0fΩ", r1 * 1);
        else if (r1 < 10000) return String.format("%.1fkΩ", r1 * 0.001);
        else if (r1 < 1000000) return String.format("%.0fkΩ", r1 * 0.001);
        else if (r1 < 10000000) return String.format("%.1fMΩ", r1 * 0.000001);
        else return String.format("%.0fMΩ", r1 * 0.000001);
    }

    /**
     * Look into the parameter to decide if in Hz, kHz, MHz or GHz is more appropriate
     * @param fn
     * @return
     */
    public static String getFrequencyString(double fn) {
        // omega is given in rad/s, and the caller divides it by 2π to get Hz before this call.
        if (fn < 1) return String.format("%.2fHz", fn);
        else if (fn < 10) return String.format("%.1fHz", fn);
        else if (fn < 1000) return String.format("%.0fHz", fn);
        else if (fn < 1000000) return String.format("%.0fkHz", fn*0.001);
        else if (fn < 1000000000) return String.format("%.1fMHz", fn*0.000001);
        else return String.format("%.1fGHz", fn*0.000000001);
    }

    /**
     * Look into the parameter to decide if in pF, nF, µF or mF is more appropriate
     * @param c
     * @return
     */
    public static String getCapacityString(double c) {
        // Values at 1 mF or above stay in mF, so 2 F prints as "2000.0mF".
        if (c < 1e-9)  return String.format("%.0fpF", c * 1e12);
        else if (c < 1e-6) return String.format("%.0fnF", c * 1e9);
        else if (c < 1e-3) return String.format("%.0fµF", c * 1e6);
        else return String.format("%.1fmF", c * 1e3);
    }

    @Deprecated
    public String toString(boolean showMain) {
        String r1S = getResistanceString(r1);
        String r2S = getResistanceString(r2);
        String r3S = getResistanceString(r3);
        String cS = getCapacityString(getC());
        String fnS = getFrequencyString(omega/2/Math.PI);
        // Only when showMain is set are the natural frequency and damping appended.
        if (showMain)
            return String.format("R1=%s, R2=%s, R3=%s, C=%s -> fn=%s, ζ=%.2f", r1S, r2S, r3S, cS, fnS, r2*getC()*omega/2);
        else return String.format("R1=%s, R2=%s, R3=%s, C=%s", r1S, r2S, r3S, cS);
    }


}
