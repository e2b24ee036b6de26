package dorrito.apph.gui;

import static dorrito.apph.gui.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import dorrito.apph.StandIn;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.gui.dialog.SupportDialog;
import dorrito.apph.security.OEMManager;
import dorrito.stub.instrument.InstrumentStandIn;

/** Help > Contact Support: shown for the DORRITO brand, with a QR code of the prefilled support form. */
class SupportDialogTest {

	private InstrumentStandIn standIn;

	@AfterEach
	void tearDown() {
		try {
			ConnectionHandler.disconnect();
		} finally {
			standIn.stop();
		}
	}

	@Test
	void contactSupportShowsAQrCodeOfTheSupportFormForTheDevice() throws Exception {
		standIn = StandIn.startAndConnect();
		// A wrong brand fails here, before the menu item is looked up.
		assertEquals(OEMManager.Brand.DORRITO, OEMManager.getBrand());
		clickLater(menuItem(Lang.get(Str.MENU_HELP_SUPPORT)));
		SupportDialog dialog = waitForWindow(SupportDialog.class);
		// The image is read only after the dialog is closed, so the file must already exist once
		// the dialog has been shown.
		runEdt(dialog::dispose);

		File qr = new File(OEMManager.getApplicationDataFolder(), "temp/supportQR.png");
		String url = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(ImageIO.read(qr))))).getText();
		// The serial number and firmware must appear as adjacent query parameters, in this order.
		assertTrue(url.contains("&serial-number=" + InstrumentStandIn.DEFAULT_SERIAL + "&firmware=" + InstrumentStandIn.DEFAULT_FIRMWARE), url);
	}
}
