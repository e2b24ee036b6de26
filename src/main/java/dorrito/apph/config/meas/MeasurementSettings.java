package dorrito.apph.config.meas;

import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.threadmanager.Helper;

/**
 * The settings require mainly 4 settings:
 *
 * <ol>
 * <li>The number of samples in the time domain per captured Record (N)
 * <li>The resulting time resolution of the record captured, which is just div * the base sampling rate
 * <li>The 2^-expontial of the number of samples (exp)
 * <li>The selected channel (ch = 1 is channel A, ch = 2 is channel B)
 * </ol>
 *
 */
public class MeasurementSettings {
    /**
     * This is read once when the class loads;
     * getDs and getMeasurementTimeS read the rate fresh on each call.
     */
    private static final double samplingRate = ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
    public int div = 1;
    public int N = (int)Math.pow(2, 10);
    public int exp = 10;
    public int ch = 1;

    public MeasurementSettings(int N, int div, int ch) {
        set(N,div,ch);
    }

    public MeasurementSettings() {
        // This routes the field defaults through set so exp matches N, giving 2^10 with exp 10.
        this.set(N, div, ch);
    }

    /**
     * Set the settings according to the desired parameter. Only the channel and the divider are checked!
     * @param N
     * @param div
     * @param ch
     * @return
     */
    public boolean set(int N, int div, int ch) {
        // On rejection the method returns false and leaves every field unchanged.
        if (ch < 1 || ch > 2) {
            return false;
        }
        if (div < 1) {
            return false;
        }
        this.N = N;
        // exp is the floor of log2(N), so an N that is not a power of two, such as 1000, gives exp
        // 9 while N stays 1000.
        this.exp = (int)(Math.log(N)/Math.log(2));
        this.div = div;
        this.ch = ch;
        return true;
    }

    @Override
    public MeasurementSettings clone() {
        MeasurementSettings newM = new MeasurementSettings();
        newM.div = this.div;
        newM.N = this.N;
        newM.exp = this.exp;
        newM.ch = this.ch;
        return newM;
    }

    /**
     * Set the settings according to the desired exponent. Only the channel and the divider are checked!
     * @param exp exponent -> N will be 2^exp
     * @param div
     * @param ch
     * @return
     */
    public boolean setExp(int exp, int div, int ch) {
        if (ch < 1 || ch > 2) {
            return false;
        }
        if (div < 1) {
            return false;
        }
        // An exp of 31 or more overflows int and saturates at Integer.MAX_VALUE.
        this.N = (int)Math.pow(2, exp);
        this.exp = exp;
        this.div = div;
        this.ch = ch;
        return true;
    }

    @Override
    public String toString() {
        // toString recomputes exp from N, so it changes state as a side effect.
        this.exp = Helper.log2(N);
        return String.format("N=%d (=2^%d), div=%d, ch=%d", N, exp, div, ch);
    }

    /**
     * The time in seconds required for the duration (x-Axis) of the captured record
     * based on the base sampling rate.
     * @return The time in seconds required for the duration (x-Axis) of the captured record
     */
    public double getMeasurementTimeS() {
        double sr1 = div/ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
        // Record length in seconds is N·div divided by the base rate.
        return N*sr1;
    }

    public double getDs() {
        return div/ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
    }

}
