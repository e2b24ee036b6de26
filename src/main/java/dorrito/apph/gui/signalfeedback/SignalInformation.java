/*
 * Holds what a signal-feedback display shows: a message with its colour, an optional tooltip
 * header and body with their colours, and a warning flag, together with measured signal values and
 * pulse parameters. The Message enum defines the preset text and colour combinations.
 * createMessage copies one of those presets into a new instance and adds the measurement values
 * through chainable setters. copyMessage moves only the display fields from one instance to
 * another.
 */
package dorrito.apph.gui.signalfeedback;

import static dorrito.apph.config.language.Lang.Str.*;

import dorrito.apph.config.language.Lang;

import java.awt.Color;

public class SignalInformation {

	public static final Color COLOR_VALID = new Color(0.1f, 0.6f, 0.2f);
	public static final Color COLOR_INVALID = new Color(1f, 0.2f, 0.3f);
	public static final Color COLOR_WARNING = new Color(0.8f, 0.4f, 0.0f);
	public static final Color COLOR_TOOLTIP = Color.DARK_GRAY;
	
	public boolean showWarning = false;
	
	/**
	 * Both constructors overwrite these initial values, so "-" and BLACK never survive
	 * construction.
	 */
	public String message = "-", tooltipHeader = "-", tooltipBody = null;
	public Color messageColor = Color.BLACK, tooltipHeaderColor = Color.BLACK, tooltipBodyColor = Color.BLACK;
	
	/**
	 * These stay 0 and false until setSignal or setPulseParameters is called.
	 */
	public double signalFrequency = 0, signalPower = 0, signalPulsePRF = 0, signalPulseDC = 0;
	public boolean signalPulsed = false;
	
	public boolean measurementEnabled = false;
	
	/**
	 * Returns a new instance on each call, so changing the result never touches the shared enum
	 * constant.
	 */
	public static SignalInformation createMessage(Message type, double signalFrequency, double signalPower, 
			boolean signalPulsed, double signalPulsePRF, double signalPulseDC) {
		SignalInformation msg = new SignalInformation(type.showWarning, type.message, type.colMessage, 
				type.ttHeader, type.colTTHeader, type.ttBody, type.colTTBody);
		msg.setSignal(signalFrequency, signalPower);
		msg.setPulseParameters(signalPulsed, signalPulsePRF, signalPulseDC);
		return msg;
	}
	
	/**
	 * Gives an unpulsed signal: PRF and DC are set to 0.
	 */
	public static SignalInformation createMessage(Message type, double signalFrequency, double signalPower) {
		return createMessage(type, signalFrequency, signalPower, false, 0, 0);
	}
	
	/**
	 * For example, createMessage(Message.EMPTY) gives an empty white message with no tooltip
	 * texts, frequency and power 0, and not pulsed.
	 */
	public static SignalInformation createMessage(Message type) {
		return createMessage(type, 0, 0, false, 0, 0);
	}
	
	/**
	 * Returns this so that calls can be chained, as createMessage does with setPulseParameters.
	 */
	public SignalInformation setSignal(double signalFrequency, double signalPower) {
		this.signalFrequency = signalFrequency;
		this.signalPower = signalPower;
		return this;
	}
	
	public SignalInformation setPulseParameters(boolean signalPulsed, double signalPulsePRF, double signalPulseDC) {
		this.signalPulsed = signalPulsed;
		this.signalPulsePRF = signalPulsePRF;
		this.signalPulseDC = signalPulseDC;
		return this;
	}
	
	public SignalInformation(boolean showWarning, String message, Color messageColor, 
			String tooltipHeader, Color tooltipHeaderColor,
			String tooltipBody, Color tooltipBodyColor) {
		this.message = message;
		this.messageColor = messageColor;
		
		this.tooltipHeader = tooltipHeader;
		this.tooltipHeaderColor = tooltipHeaderColor;
		
		this.tooltipBody = tooltipBody;
		this.tooltipBodyColor = tooltipBodyColor;
		
		this.showWarning = showWarning;
	}
	
	/**
	 * All four tooltip fields are set to null, and the signal fields keep their defaults.
	 */
	public SignalInformation(boolean showWarning, String message, Color messageColor) {
		this.message = message;
		this.messageColor = messageColor;
		
		this.tooltipHeader = null;
		this.tooltipHeaderColor = null;
		
		this.tooltipBody = null;
		this.tooltipBodyColor = null;
		
		this.showWarning = showWarning;
	}
	
	/**
	 * Copies only the message, tooltip and warning fields; the target's signal values, pulse
	 * parameters and measurementEnabled are left as they were. Strings and Colors are shared by
	 * reference, which is harmless because both types are immutable.
	 */
	public static void copyMessage(SignalInformation source, SignalInformation target) {
		target.message = source.message;
		target.messageColor = source.messageColor;
		target.tooltipHeader = source.tooltipHeader;
		target.tooltipHeaderColor = source.tooltipHeaderColor;
		target.tooltipBody = source.tooltipBody;
		target.tooltipBodyColor = source.tooltipBodyColor;
		target.showWarning = source.showWarning;
	}
	
	/**
	 * The constructor order is message, message colour, tooltip header, header colour, tooltip
	 * body, body colour, showWarning. Lang.get runs once, when the enum class is initialized, so
	 * the texts stay in whatever language was active at that moment.
	 */
	public enum Message {
		
		EMPTY(
				"", Color.WHITE, null, null, null, null,
				false),
		/**
		 * Has no header text but still sets a header colour. EMPTY and this entry are the only
		 * ones with showWarning false.
		 */
		VALID_SIGNAL_DETECTED(
				Lang.get(SIGNALDETECT_MSG_VALID), COLOR_VALID, 
				null, COLOR_VALID, 
				null, null,
				false),
		/**
		 * The same language key is used for both the message and the tooltip header.
		 */
		INVALID_NO_SIGNAL(
				Lang.get(SIGNALDETECT_INVALID_NOSIGNAL), COLOR_INVALID, 
				Lang.get(SIGNALDETECT_INVALID_NOSIGNAL), COLOR_INVALID, 
				Lang.get(SIGNALDETECT_INVALID_BODY_NOSIGNAL), COLOR_TOOLTIP,
				true),
		INVALID_WAITING_FOR_SIGNAL(
				Lang.get(SIGNALDETECT_MSG_WAITING), COLOR_INVALID, 
				Lang.get(SIGNALDETECT_MSG_HEAD_WAITING), COLOR_INVALID, 
				null, null,
				true),
		WARNING_SIGNAL_POWER_LOW(
				Lang.get(SIGNALDETECT_WARNING_LOWPOW), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARNING_HEAD_LOWPOW), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARNING_BODY_LOWPOW), COLOR_TOOLTIP,
				true),
		WARNING_SIGNAL_AN_POWER_OVERLOAD(
				Lang.get(SIGNALDETECT_WARN_AN_OVERLOAD), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARN_AN_HEAD_OVERLOAD), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARN_AN_BODY_OVERLOAD), COLOR_TOOLTIP,
				true),
		WARNING_SIGNAL_AN_LOW_POWER(
				Lang.get(SIGNALDETECT_WARN_AN_LOW), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARN_AN_HEAD_LOW), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARN_AN_BODY_LOW), COLOR_TOOLTIP,
				true),
		WARNING_SIGNAL_PULSE_LOW_PRF(
				Lang.get(SIGNALDETECT_WARN_PULSE_LOWPRF), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARN_PULSE_HEAD_LOWPRF), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARN_PULSE_BODY_LOWPRF), COLOR_TOOLTIP,
				true),
		WARNING_SIGNAL_PULSE_LOW_DC(
				Lang.get(SIGNALDETECT_WARN_PULSE_LOWDC), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARN_PULSE_HEAD_LOWDC), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARN_PULSE_BODY_LOWDC), COLOR_TOOLTIP,
				true),
		WARNING_SIGNAL_PULSE_LOW(
				Lang.get(SIGNALDETECT_WARN_PULSE_LOW), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARN_PULSE_HEAD_LOW), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_WARN_PULSE_BODY_LOW), COLOR_TOOLTIP,
				true),
		/**
		 * Uses the warning colour even though its texts come from the INVALID_PULSE_NODC keys.
		 */
		WARNING_SIGNAL_PULSE_NO_DC(
				Lang.get(SIGNALDETECT_INVALID_PULSE_NODC), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_INVALID_PULSE_HEAD_NODC), COLOR_WARNING, 
				Lang.get(SIGNALDETECT_INVALID_PULSE_BODY_NODC), COLOR_TOOLTIP,
				true),
		INVALID_SIGNAL_PULSE_LOW_POWER(
				Lang.get(SIGNALDETECT_INVALID_PULSE_LOWPOW), COLOR_INVALID, 
				Lang.get(SIGNALDETECT_INVALID_PULSE_HEAD_LOWPOW), COLOR_INVALID, 
				Lang.get(SIGNALDETECT_INVALID_PULSE_BODY_LOWPOW), COLOR_TOOLTIP,
				true);
		
		/**
		 * Assigned once by the constructor and copied field by field by createMessage.
		 */
		public String message, ttHeader, ttBody;
		public Color colMessage,  colTTHeader, colTTBody;
		public boolean showWarning = false;
		
		Message(String message, 
				Color colMessage, 
				String ttHeader, 
				Color colTTHeader, 
				String ttBody, 
				Color colTTBody,
				boolean showWarning) {
			
			this.message = message;
			this.ttHeader = ttHeader;
			this.ttBody = ttBody;
			this.colMessage = colMessage;
			this.colTTHeader = colTTHeader;
			this.colTTBody = colTTBody;
			this.showWarning = showWarning;
		}
	}
}
