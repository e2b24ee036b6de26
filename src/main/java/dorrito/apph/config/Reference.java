package dorrito.apph.config;

import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;

/** Contains a configured reference */
public class Reference {
	/** Type of reference on a specific board */
	public enum ReferenceBoard {
		/**
		 * The flag says whether the reference is external; NONE is flagged external too, so code
		 * testing isExternal() treats an unassigned reference like an external one.
		 */
		INTERNAL_6010(false), 
		INTERNAL_IS400_VCXO(false), INTERNAL_IS400_OCXO(false), INTERNAL_IS400_OCXO_15V(false),
		INTERNAL_APPHIS_1B(false), 
		INTERNAL_APPHIS_2A(false), INTERNAL_APPHIS_2B(false), INTERNAL_APPHIS_3B(false),
		INTERNAL_IS6G(false),
		EXTERNAL(true), NONE(true)
		;
		private boolean external;

		private ReferenceBoard(boolean ext) {
			external = ext;
		}

		public boolean isExternal() {
			return external;
		}

		public boolean isInternal() {
			return !external;
		}
		
		/**
		 * Returns the minimum tuning voltage of a certain board
		 * 
		 * @return the min tune voltage
		 */
		public double getMinVolt(APDevice dev){
			// Every reference type returns 0 V, whatever the device.
			return 0;
		}
		
		/**
		 * Returns the maximum tuning voltage of a certain board
		 * 
		 * @return the max tune voltage
		 */
		public double getMaxVolt(APDevice dev){
			// 5 V for the IS400 OCXO/VCXO and for the 2A/2B references in high sensitivity mode, 15 V otherwise
			double retVal;
			// IS400_OCXO_15V is not listed here and falls through to 15 V.
			if ((this == INTERNAL_IS400_OCXO) || (this == INTERNAL_IS400_VCXO))
				retVal = 5;
			else if ((this == INTERNAL_APPHIS_2A) && (dev.getReferenceNoiseMode() == APDevice.ReferenceMode.INTERNAL_HIGHSENS))
				retVal = 5;
			else if ((this == INTERNAL_APPHIS_2B) && (dev.getReferenceNoiseMode() == APDevice.ReferenceMode.INTERNAL_HIGHSENS))
				retVal = 5;
			else
				retVal = 15;
			return retVal;
		}
	}

	/** Type of internal/external reference */
	public ReferenceBoard hardware = ReferenceBoard.EXTERNAL;
	/** Board that this reference is assigned to */
	public ConnectionManager.Board board = ConnectionManager.Board.NONE;
	/** Mode the reference is operated in; EXTERNAL uses the external tune range */
	private APDevice.ReferenceMode referenceMode = APDevice.ReferenceMode.INTERNAL_STANDARD;
	/** Tune range of an external reference in V, as the device reports it */
	private double externalTuneMin = 0, externalTuneMax = 1;

	public Reference(ReferenceBoard ref, ConnectionManager.Board newBoard) {
		hardware = ref;
		board = newBoard;
	}

	/** Sets type and board of this reference */
	public void setType(ReferenceBoard newType, ConnectionManager.Board newBoard) {
		board = newBoard;
		hardware = newType;
	}

	public APDevice.ReferenceMode getReferenceMode() {
		return referenceMode;
	}

	public void setReferenceMode(APDevice.ReferenceMode mode) {
		referenceMode = mode;
	}

	public double getExternalTuneMin() {
		return externalTuneMin;
	}

	public void setExternalTuneMin(double min) {
		externalTuneMin = min;
	}

	public double getExternalTuneMax() {
		return externalTuneMax;
	}

	public void setExternalTuneMax(double max) {
		externalTuneMax = max;
	}

	/** Lower end of the tune range in use: the external range in EXTERNAL mode, else the internal source's */
	public double getReferenceTuneMin() {
		return referenceMode.isExternal() ? externalTuneMin : hardware.getMinVolt(ConnectionManager.get().getDevice());
	}

	/** Upper end of the tune range in use: the external range in EXTERNAL mode, else the internal source's */
	public double getReferenceTuneMax() {
		return referenceMode.isExternal() ? externalTuneMax : hardware.getMaxVolt(ConnectionManager.get().getDevice());
	}

	/** Returns the board that this reference is assigned to */
	public ConnectionManager.Board getBoard() {
		return board;
	}

	/** String representation of the reference */
	public String toString() {
		return hardware.toString();
	}

}
