package dorrito.apph.conn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.Reference.ReferenceBoard;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.APDevice.ConnectionType;
import dorrito.apph.conn.APDevice.DeviceName;
import dorrito.apph.security.OEMManager.Brand;
import dorrito.stub.instrument.InstrumentStandIn;

class APDeviceTest {

	private static APDevice fromIdn(String serial) throws Exception {
		APDevice device = new APDevice();
		// The third field is the serial that is decoded. The fourth field comes back as the
		// firmware version.
		device.setDeviceFromIDN(ConnectionType.ETHERNET, "Dorrito,HOST," + serial + ",0.4.180",
				InetAddress.getByName("127.0.0.1"));
		return device;
	}

	@Test
	void serialDecodesToModelBoardsAndSamplingRate() throws Exception {
		// 20G, portable, analog 2D, 15 V supply, AD FPGA 2A, APPHIS 2B
		APDevice d = fromIdn("221-016306900-0001");
		assertEquals(DeviceName.APPH20G, d.getEDeviceName());
		assertEquals(Brand.DORRITO, d.getDeviceBrand());
		assertEquals(AnalogBoard.ANALOG20G_2D, d.getAnalogBoard());
		assertEquals(ReferenceBoard.INTERNAL_APPHIS_2B, d.getAvailableInternalSource());
		assertTrue(d.hasSupplyOption());
		assertFalse(d.hasCrosscorrelation());
		assertFalse(d.hasLowNoiseOption() || d.hasPulsedOption());
		assertEquals(250e6, d.getBaseSamplingRate());
		assertEquals("0.4.180", d.getFirmwareVersion());

		// 20G with cross correlation, low noise and pulsed (position 8 = 3)
		d = fromIdn("221-016136900-0007");
		assertTrue(d.hasCrosscorrelation());
		assertTrue(d.hasLowNoiseOption() && d.hasPulsedOption());
		assertFalse(d.hasSupplyOption());

		// first digit 5: BNC brand; APPH6000 with analog 1E, AD 1B, IS400 OCXO, high power, GPIB
		d = fromIdn("512-013011410-0042");
		assertEquals(DeviceName.APPH6000, d.getEDeviceName());
		assertEquals(Brand.BNC, d.getDeviceBrand());
		assertEquals(AnalogBoard.ANALOG_1E, d.getAnalogBoard());
		assertEquals(ReferenceBoard.INTERNAL_IS400_OCXO, d.getAvailableInternalSource());
		assertTrue(d.hasHighPower() && d.hasGBIP());
		assertFalse(d.hasLowNoiseOption());
		assertEquals(4.128e6, d.getBaseSamplingRate());

		// a serial of another length is not decoded: the defaults stay
		d = fromIdn("221-0163069");
		assertEquals(DeviceName.APPH20G, d.getEDeviceName());
		assertEquals(AnalogBoard.ANALOG20G_2D, d.getAnalogBoard());
		assertFalse(d.isValid());
	}

	@Test
	void optionFlagsFollowTheOptionList() throws Exception {
		StandIn.startProgram();
		InstrumentStandIn standIn = StandIn.start();
		try {
			// An unknown option name must be ignored, not fail the connection.
			standIn.setOptions("TSTAB", "APN", "NOSUCH");
			ConnectionHandler.setCurrentDevice("127.0.0.1");
			APDevice d = ConnectionHandler.getCurrentDevice();
			assertEquals(250e6, d.getBaseSamplingRate()); // decoded from the serial of '*IDN?'
			assertTrue(d.hasOptionTSTAB());
			assertTrue(d.hasOptionAPN());
			assertFalse(d.hasOptionLN() || d.hasOptionAM() || d.hasOptionVCO());

			// an option no longer listed is switched off again
			standIn.setOptions("LN");
			// The options are read again into the same device object, so the flags of d change in
			// place without reconnecting.
			ConnectionHandler.enableAvailableDeviceOptions();
			assertTrue(d.hasOptionLN());
			assertFalse(d.hasOptionTSTAB() || d.hasOptionAPN());
		} finally {
			ConnectionHandler.disconnect();
			standIn.stop();
		}
	}
}
