/*
 * Maps the process-wide brand choice to the names, images, colours, folders and download addresses
 * the application uses. setBrand stores the brand in one static field and also hands it to the
 * connection manager singleton. Every other getter reads that field at call time, so a brand
 * change affects later calls only, and values already fetched stay as they were. Name getters look
 * up localized strings through Lang, image getters return fixed relative paths, and the folder and
 * file getters all build on getApplicationDataFolder; only getLibraryFolder and
 * getTempFile_TSTABFreqData touch the disk.
 */
package dorrito.apph.security;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.conn.ConnectionManager;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;

public class OEMManager {
	/**
	 * The three brands the getters branch on; a getter with no case of its own for a brand returns
	 * the DORRITO value.
	 */
	public enum Brand {
		DORRITO,
		BNC,
		MICRAN;
	}
	/**
	 * Every getter below falls back to the DorriTo resources when the brand is neither BNC nor
	 * MICRAN, and this default is what they see before setBrand is called.
	 */
	private static Brand brand = Brand.DORRITO;
	
	
	public static Brand getBrand() {
		return brand;
	}
	/**
	 * Each of the three constants forwards the same brand to
	 * ConnectionManager.get().setForcedBrand. A null argument matches none of the ifs, so the
	 * field becomes null while the connection manager keeps its previous forced brand. Later
	 * getters then take their DORRITO fallback, except getIconList, which returns an empty list.
	 */
	public static void setBrand(Brand brand) {
		OEMManager.brand = brand;
		if(brand == Brand.DORRITO)
		ConnectionManager.get().setForcedBrand(dorrito.apph.security.OEMManager.Brand.DORRITO);
		if(brand == Brand.BNC)
		ConnectionManager.get().setForcedBrand(dorrito.apph.security.OEMManager.Brand.BNC);
		if(brand == Brand.MICRAN)
		ConnectionManager.get().setForcedBrand(dorrito.apph.security.OEMManager.Brand.MICRAN);
	}
	
	/**
	 * Images are added largest first, and the list may contain several sizes so the window system
	 * can choose the best fit. DorriTo ships ten sizes; BNC and Micran ship four.
	 */
	public static List<Image> getIconList(){
		// ImageIcon resolves each relative path against the working directory, so the icons load
		// only when the program runs from the folder that holds resources.
		List<Image> list = new ArrayList<Image>();
		
		if(brand == Brand.BNC) {
			list.add(new ImageIcon("resources/images/icons/bnc_icon_256.png").getImage());
			list.add(new ImageIcon("resources/images/icons/bnc_icon_128.png").getImage());
			list.add(new ImageIcon("resources/images/icons/bnc_icon_64.png").getImage());
			list.add(new ImageIcon("resources/images/icons/bnc_icon_32.png").getImage());
		}else if(brand == Brand.MICRAN) {
			list.add(new ImageIcon("resources/images/icons/micran_icon_256.png").getImage());
			list.add(new ImageIcon("resources/images/icons/micran_icon_128.png").getImage());
			list.add(new ImageIcon("resources/images/icons/micran_icon_64.png").getImage());
			list.add(new ImageIcon("resources/images/icons/micran_icon_32.png").getImage());
		}else if(brand == Brand.DORRITO) {
			list.add(new ImageIcon("resources/images/icons/ap_icon_256.png").getImage());
			list.add(new ImageIcon("resources/images/icons/ap_icon_128.png").getImage());
			list.add(new ImageIcon("resources/images/icons/ap_icon_64.png").getImage());
			list.add(new ImageIcon("resources/images/icons/ap_icon_56.png").getImage());
			list.add(new ImageIcon("resources/images/icons/ap_icon_40.png").getImage());
			list.add(new ImageIcon("resources/images/icons/ap_icon_32.png").getImage());
			list.add(new ImageIcon("resources/images/icons/ap_icon_28.png").getImage());
			list.add(new ImageIcon("resources/images/icons/ap_icon_24.png").getImage());
			list.add(new ImageIcon("resources/images/icons/ap_icon_20.png").getImage());
			list.add(new ImageIcon("resources/images/icons/ap_icon_16.png").getImage());
		}

		// A new list is built on each call, so a caller may change it without affecting other
		// callers.
		return list;
	}
	
	/**
	 * Each localized name getter follows this pattern: use the BNC or MICRAN key, else the AP key.
	 * Lang.get resolves the key in the language active at call time, so a language change shows on
	 * the next call.
	 */
	public static String getDeviceFullName() {
		if(brand == Brand.BNC)
			return Lang.get(Str.NAMES_BNC_APPH_FULL);
		else if(brand == Brand.MICRAN)
			return Lang.get(Str.NAMES_MICRAN_APPH_FULL);
		return Lang.get(Str.NAMES_AP_APPH_FULL);
	}
	
	/**
	 * Returns a File for the path without checking that it exists.
	 */
	public static File getLogoSmallFile() {
		if(brand == Brand.BNC)
			return new File("resources/images/logo/bnc_logo_small.png");
		else if(brand == Brand.MICRAN)
			return new File("resources/images/logo/micran_logo_small.png");
		return new File("resources/images/logo/ap_logo_small.png");
	}
	
	/**
	 * On Windows the result is APPDATA, a brand folder and getFilesystemGUIName() joined by
	 * backslashes; for BNC the last segment is "7000 Series GUI". Elsewhere every brand gets the
	 * relative "resources" folder, so settings sit beside the bundled images.
	 */
	public static String getApplicationDataFolder() {	
		if(OSUtil.isWindows()) {
			if(brand == Brand.BNC)
				return System.getenv("APPDATA")+String.format("\\Berkeley Nucleonics\\%s", OEMManager.getFilesystemGUIName());
			else if(brand == Brand.MICRAN)
				return System.getenv("APPDATA")+String.format("\\Micran\\%s", OEMManager.getFilesystemGUIName());
			return System.getenv("APPDATA")+String.format("\\Anapico\\%s", OEMManager.getFilesystemGUIName());
		}else {
			return "resources";
		}
	}
	/**
	 * The separator matches the path style of getApplicationDataFolder, and the same pattern
	 * repeats in the next two getters; nothing is created on disk here.
	 */
	public static String getLanguageFile() {
		if(OSUtil.isWindows()) 
			return OEMManager.getApplicationDataFolder()+"\\languageFile.txt";
		else
			return OEMManager.getApplicationDataFolder()+"/languageFile.txt";
		
	}
	public static String getLanguageSettingFile() {
		if(OSUtil.isWindows()) 
			return OEMManager.getApplicationDataFolder()+"\\languageSettings.txt";
		else
			return OEMManager.getApplicationDataFolder()+"/languageSettings.txt";
	}
	public static String getChartSettingsFolder() {
		if(OSUtil.isWindows()) 
			return OEMManager.getApplicationDataFolder()+"\\chartSettings";
		else
			return OEMManager.getApplicationDataFolder()+"/chartSettings";
	}
	/**
	 * mkdir creates only the last level, so lib appears only when the application data folder
	 * already exists. Its result is not checked and the File is returned either way, so callers
	 * needing the folder should test exists().
	 */
	public static File getLibraryFolder() {
		File f;
		if(OSUtil.isWindows()) {
			f = new File(OEMManager.getApplicationDataFolder()+"\\lib");
			if(!f.exists())
				f.mkdir();
		}else {
			f = new File(OEMManager.getApplicationDataFolder()+"/lib");
			if(!f.exists())
				f.mkdir();
		}
			return f;
	}
	
	public static String getMeasurementTitle() {
		if(brand == Brand.BNC)
			return Lang.get(Str.NAMES_BNC_MEASUREMENT);
		else if(brand == Brand.MICRAN) 
			return Lang.get(Str.NAMES_MICRAN_MEASUREMENT);
		return Lang.get(Str.NAMES_AP_MEASUREMENT);
	}
	
	public static String getCompanyName() {
		if(brand == Brand.BNC)
			return Lang.get(Str.NAMES_BNC_COMPANY);
		else if(brand == Brand.MICRAN) 
			return Lang.get(Str.NAMES_MICRAN_COMPANY);
		return Lang.get(Str.NAMES_AP_COMPANY);
	}
	
	public static String getCompanyShortName() {
		if(brand == Brand.BNC)
			return Lang.get(Str.NAMES_BNC_COMPANY_SHORT);
		else if(brand == Brand.MICRAN) 
			return Lang.get(Str.NAMES_MICRAN_COMPANY_SHORT);
		return Lang.get(Str.NAMES_AP_COMPANY_SHORT);
	}
	
	/**
	 * Returns a String path rather than a File, unlike getLogoSmallFile; callers open it
	 * themselves.
	 */
	public static String getLogoAbout() {
		if(brand == Brand.BNC)
			return "resources/images/logo/bnc_logo.png";
		else if(brand == Brand.MICRAN) 
			return "resources/images/logo/micran_logo.png";
		return "resources/images/logo/ap_logo.png";
	}

	/**
	 * The same image for every brand.
	 */
	public static String getPoweredByLogo() {
		return "resources/images/logo/logo_poweredByDorrito.png";
	}

	public static String getAPPH6040Name() {
		if(brand == Brand.BNC)
			return Lang.get(Str.NAMES_BNC_APPH6040);
		else if(brand == Brand.MICRAN) 
			return Lang.get(Str.NAMES_MICRAN_APPH6040);
		return Lang.get(Str.NAMES_AP_APPH6040);
	}
	public static String getAPPH20GName() {
		if(brand == Brand.BNC)
			return Lang.get(Str.NAMES_BNC_APPH20G);
		else if(brand == Brand.MICRAN) 
			return Lang.get(Str.NAMES_MICRAN_APPH20G);
		return Lang.get(Str.NAMES_AP_APPH20G);
	}
	public static String getAPPH33GName() {
		if(brand == Brand.BNC)
			return Lang.get(Str.NAMES_BNC_APPH33G);
		else if(brand == Brand.MICRAN) 
			return Lang.get(Str.NAMES_MICRAN_APPH33G);
		return Lang.get(Str.NAMES_AP_APPH33G);
	}
	public static String getAPPH40GName() {
		if(brand == Brand.BNC)
			return Lang.get(Str.NAMES_BNC_APPH40G);
		else if(brand == Brand.MICRAN) 
			return Lang.get(Str.NAMES_MICRAN_APPH40G);
		return Lang.get(Str.NAMES_AP_APPH40G);
	}

	
	/**
	 * The APSIN names have only a BNC variant; Micran uses the DorriTo names here and in the other
	 * APSIN getters.
	 */
	public static String getAPSIN2010Name() {
		if(brand == Brand.BNC) 
			return Lang.get(Str.NAMES_BNC_APSIN2010);
		return Lang.get(Str.NAMES_AP_APSIN2010);
	}
	public static String getAPSIN4010Name() {
		if(brand == Brand.BNC) 
			return Lang.get(Str.NAMES_BNC_APSIN4010);
		return Lang.get(Str.NAMES_AP_APSIN4010);
	}
	public static String getAPSIN6010Name() {
		if(brand == Brand.BNC) 
			return Lang.get(Str.NAMES_BNC_APSIN6010);
		return Lang.get(Str.NAMES_AP_APSIN6010);
	}
	public static String getAPSIN12GName() {
		if(brand == Brand.BNC) 
			return Lang.get(Str.NAMES_BNC_APSIN12G);
		return Lang.get(Str.NAMES_AP_APSIN12G);
	}
	public static String getAPSIN20GName() {
		if(brand == Brand.BNC) 
			return Lang.get(Str.NAMES_BNC_APSIN20G);
		return Lang.get(Str.NAMES_AP_APSIN20G);
	}
	public static String getAPSIN26GName() {
		if(brand == Brand.BNC) 
			return Lang.get(Str.NAMES_BNC_APSIN26G);
		return Lang.get(Str.NAMES_AP_APSIN26G);
	}
	
	public static String getGUIName() {
		if(brand == Brand.BNC) 
			return Lang.get(Str.NAMES_BNC_APPHGUI);
		else if(brand == Brand.MICRAN)
			return Lang.get(Str.NAMES_MICRAN_APPHGUI);
		return Lang.get(Str.NAMES_AP_APPHGUI);
	}
	
	/**
	 * These strings do not go through Lang, so the data folder path stays the same whatever
	 * language is active. Changing one points that brand's settings, language files and lib folder
	 * at a different directory.
	 */
	public static String getFilesystemGUIName() {
		if(brand == Brand.BNC) 
			return "7000 Series GUI";
		else if(brand == Brand.MICRAN)
			return "Micran Signal Source Analyzer GUI";
		return "DorriTo APPH Signal Source Analyzer GUI";
	}
	
	/**
	 * Relative paths, resolved against the working directory like the icons.
	 */
	public static String getSplashScreenImage() {
		if(brand == Brand.BNC) 
			return "resources/images/splashscreen/apph_bnc_splashscreen.bmp";
		else if(brand == Brand.MICRAN)
			return "resources/images/splashscreen/apph_micran_splashscreen.bmp";
		return "resources/images/splashscreen/apph_splashscreen.bmp";
	}
	
	/**
	 * A new Color is built on each call, so callers may hold the result without sharing state.
	 */
	public static Color getCompanyColor() {
		if(brand == Brand.BNC) 
			return new Color(7,68,137);
		else if(brand == Brand.MICRAN)
			return new Color(48,187,219);
		return new Color(227,6,19);
	}
	
	//Returns the V2 Update URL
	public static String getV2UpdateURL() {
		return "http://updates.vendor.example/latest_updates/updates_apph_v2.auff";
	}
	
	//Returns the V1 Update URL
	public static String getV1UpdateURL() {
		return "http://vendor.example/latest_updates/updates_APPH.auff";
	}
	
	//Returns the old GUI Update URL
	public static String getOldUpdateURL() {
		return "http://vendor.example/latest_updates/updates.auff";
	}
	
	//Returns the URL of the APPH update list ("SW,APPH,..." and "FW,..." lines), which is the V1 list
	public static String getNewUpdateURL() {
		// Delegates, so changing getV1UpdateURL changes this result too.
		return getV1UpdateURL();
	}
	
	/**
	 * Only BNC has its own schematic; Micran uses the DorriTo image.
	 */
	public static File getSchematicsFileFrontpanel20G() {
		if(brand == Brand.BNC) 
			return new File("resources/images/schematic/frontpanel_20G_bnc.png");
		return new File("resources/images/schematic/frontpanel_20G_dorrito.png");
	}
	
	/**
	 * The same fallback as the 20G front panel: only BNC has its own image, and MICRAN gets the
	 * dorrito one.
	 */
	public static File getSchematicsFileBothPanels20GSilicon() {
		if(brand == Brand.BNC) 
			return new File("resources/images/schematic/frontback_20Gsilicon_bnc.png");
		return new File("resources/images/schematic/frontback_20Gsilicon_dorrito.png");
	}
	
	public static File getSchematicsFileFrontpanel6000() {
		if(brand == Brand.BNC) 
			return new File("resources/images/schematic/frontpanel_6000_bnc.png");
		return new File("resources/images/schematic/frontpanel_6000_dorrito.png");
	}
	
	/**
	 * Commons IO reads this from the java.io.tmpdir system property; the result is the same for
	 * every brand and is unrelated to the application data folder.
	 */
	public static String getTemporaryFolder() {
		return FileUtils.getTempDirectoryPath();
	}
	
	//Returns the download URL for templates
	public static String getTemplateURL() {
		// Micran has no template folder of its own and falls through to the DorriTo URL, the same
		// as the first branch.
		if(brand == Brand.DORRITO)
			return "http://vendor.example/latest_updates/dorrito/apph/template/";
		else if(brand == Brand.BNC)
			return "http://vendor.example/latest_updates/bnc/apph/template/";
		return "http://vendor.example/latest_updates/dorrito/apph/template/";
	}
	
	//Returns the temporary file for the TSTAB frequency data, creating it if needed
	public static File getTempFile_TSTABFreqData() {
		// The path is the application data folder plus temp/temp.txt; on non-Windows systems that
		// is the relative resources/temp/temp.txt.
		File f = null;
		if(OSUtil.isWindows()) {
			f = new File(OEMManager.getApplicationDataFolder()+"\\temp\\temp.txt");
		}else {
			f = new File(OEMManager.getApplicationDataFolder()+"/temp/temp.txt");
		}
		
		try {
			// An existing file is returned as is, contents included. Otherwise mkdirs creates
			// every missing parent level and createNewFile makes an empty file. If the parents
			// cannot be made, createNewFile throws IOException and control reaches the catch.
			if(!f.exists()) {
				f.getParentFile().mkdirs();
				f.createNewFile();
			}
			return f;
		} catch (IOException e) {
			// The exception is handed to Log.exception and not rethrown, so execution continues to
			// the null return below.
			Log.exception(e);
		}
		
		// Reached only after an IOException, so callers must handle a null result.
		return null;
	}
}
