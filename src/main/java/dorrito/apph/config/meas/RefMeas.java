/*
 * Lists the measurement reference modes, each with a display label built from localized text when
 * the enum loads. Each mode maps to the board it measures on, and a mode can be looked up by its
 * constant name.
 */
package dorrito.apph.config.meas;

import dorrito.apph.config.language.Lang;
import dorrito.apph.conn.ConnectionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Measurement reference
 *
 */
public enum RefMeas {
    SINGLE(Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_CHANNEL_SINGLE)),
    SINGLE_A(Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_CHANNEL_SINGLE) + " (A)"),
    SINGLE_B(Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_CHANNEL_SINGLE) + " (B)"),
    SINGLE_EQUALDUT(Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_CHANNEL_EQUALDUT)),
    XCORR(Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_CHANNEL_XCORR));

    private String desc = "";

    RefMeas(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public ConnectionManager.Board getBoard() {
        // SINGLE and SINGLE_EQUALDUT use board A like SINGLE_A, and no current constant reaches
        // the final else.
        if (this == SINGLE || this == SINGLE_A || this == SINGLE_EQUALDUT) {
            return ConnectionManager.Board.A;
        } else if (this == SINGLE_B) {
            return ConnectionManager.Board.B;
        } else if (this == XCORR) {
            return ConnectionManager.Board.BOTH;
        } else {
            return ConnectionManager.Board.BOTH;
        }
    }

    /**
     * Keyed by toString(), which here is the constant name such as "XCORR", not the localized
     * description, so an unknown string returns null.
     */
    private static Map<String, RefMeas> RefMeasByString = new HashMap<String, RefMeas>();

    static {
        for(RefMeas r : RefMeas.values()){
            RefMeasByString.put(r.toString(), r);
        }
    }
    public static RefMeas getRefMeasByString(String str) {
        return RefMeasByString.get(str);
    }
}
