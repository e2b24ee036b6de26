/*
 * Reads saved plot files and hands their contents to the plot panels of the GUI tabs. Both methods
 * stream XML with a StAX event reader and look for each TAB start element. They map its attribute
 * to a PlotMeasurementType and pass the still-open reader to PlotFormatReader,
 * StabilityFormatReader or TransientFormatReader, which go on reading from that point. Startup
 * loading sends each section to the tab matching its type, and uses one file per tab index when
 * the combined XML file is absent. User import always loads into the selected tab's panel and asks
 * first when a section belongs to another tab.
 */
package dorrito.apph.data.reader;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotXmlTag.PlotTags;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.tabs.FFTAnalyzerTab;
import dorrito.apph.security.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import javax.swing.JOptionPane;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * This class is responsible for loading external plot/config files into the plot environment.
 */
public class ImportManager {
	
	/**
	 * Loads all plot data in the autosave plot files into the plot environments.
	 */
	public static void loadAutosavedPlots() {
		// Set only when the combined startup file exists; the per-index branch does not use it.
		File f = null;
		/* new XML format:  */
		if (ConfigManager.getStartupPlotFileXML().exists()) {
			f = ConfigManager.getStartupPlotFileXML();
			XMLEventReader e;
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// DTD processing and external entity resolution are switched off, so the parser reads
			// only the file's own content.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			try {
				// The reader is opened once and shared: each format reader below pulls events from
				// this same stream, so any events it consumes are not seen again by this loop.
				e = factory.createXMLEventReader(new FileReader(f));
				XMLEvent ev;
				Attribute a = null;
				while (e.hasNext()) {
					ev = e.nextEvent();
					if (ev.isStartElement()) {
						StartElement el = ev.asStartElement();
						// Element names that map to no tag give null and are ignored; only TAB
						// elements start a section.
						final PlotTags pt = PlotTags.getTagByString(el.getName().getLocalPart());
						if (pt != null && pt.equals(PlotTags.TAB)) {
							// The section type comes from an attribute named the same as the TAB
							// tag, which the code expects on every TAB element.
							a = el.getAttributeByName(new QName(PlotTags.TAB.toString()));
							PlotPanel gpp;
							// valueOfDesc turns the attribute's description text back into a type,
							// and that type picks the target tab below.
							PlotMeasurementType pmt = PlotMeasurementType.valueOfDesc(a.getValue());
							Config cfg = ConfigManager.getConfig();
							switch(pmt) {
								case AMPLITUDE_NOISE:
									gpp = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.AMPLITUDE_NOISE).getPlotPanel();
									PlotFormatReader.loadPlotFromFile(f, gpp.getPlotConfig(), gpp, gpp.colorSet, gpp.getPlots(), e);
									break;
								case ADDITIVE_PHASENOISE:
									gpp = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.ADDITIVE_PHASENOISE).getPlotPanel();
									PlotFormatReader.loadPlotFromFile(f, gpp.getPlotConfig(), gpp, gpp.colorSet, gpp.getPlots(), e);
									break;
								case BASEBAND:
									gpp = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.BASEBAND).getPlotPanel();
									PlotFormatReader.loadPlotFromFile(f, gpp.getPlotConfig(), gpp, gpp.colorSet, gpp.getPlots(), e);
									// After the baseband traces are loaded, the shared config's y
									// unit is set to nV/√Hz and the panel is switched to Hz
									// against nV/√Hz on log-log axes.
									cfg.bn.mnPl.chart.y.unit = eUnit.nV_p_sqrt_Hz;
									gpp.setAxisUnit(eUnit.Hz, eUnit.nV_p_sqrt_Hz);
									gpp.setAxisScale(eScale.LOG, eScale.LOG);
									break;
								case ABSOLUTE_PHASENOISE_HIGHDRIFT:
									gpp = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.ABSOLUTE_PHASENOISE_HIGHDRIFT).getPlotPanel();
									PlotFormatReader.loadPlotFromFile(f, gpp.getPlotConfig(), gpp, gpp.colorSet, gpp.getPlots(), e);
									break;
								case ABSOLUTE_PHASENOISE:
									gpp = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.ABSOLUTE_PHASENOISE).getPlotPanel();
									PlotFormatReader.loadPlotFromFile(f, gpp.getPlotConfig(), gpp, gpp.colorSet, gpp.getPlots(), e);
									break;
								case TIME_STABILITY:
									// This reader is given only the file and the shared event
									// reader, not a panel.
									StabilityFormatReader.loadPlotFromFile(f, e);
									break;
								case TRANSIENT_ANALYSIS_BURST:
									gpp = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.TRANSIENT_ANALYSIS_BURST).getPlotPanel();
									PlotFormatReader.loadPlotFromFile(f, gpp.getPlotConfig(), gpp, gpp.colorSet, gpp.getPlots(), e);
									break;
								case TRANSIENT_ANALYSIS:
									TransientFormatReader.loadPlotFromFile(f, e);
									break;
								default:
									break;
							}
						}
					}
				}
				// Reached only when the whole stream was read without an exception.
				e.close();
			} catch (XMLStreamException | FileNotFoundException err) {
				// An error while opening or parsing stops the loop, so later sections are not
				// loaded, while tabs already filled keep their data.
				Log.e("File could not be loaded." + err.getMessage());
			}
		} else {
			// Legacy layout: one plot file per tab index, read without a shared event reader.
			PlotPanel gpp;
			/* old, separated format: */
			Tab[] t = Gui.gui.getTabs();
			Config cfg = null;
			// Indices run from 0 to getTabCount() - 1, and null slots in the tab array are
			// skipped.
			for (int i=0; i<Gui.gui.getTabCount(); i++) {
				if (t[i]!=null) {
					gpp = t[i].getPlotPanel();
					// getStartupPlotFileXML(i) picks the file for tab i; null stands in for the
					// event reader because no stream is open in this branch.
					PlotFormatReader.loadPlotFromFile(
							ConfigManager.getStartupPlotFileXML(i), 
							gpp.getPlotConfig(),
							gpp, 	
							gpp.colorSet, 
							gpp.getPlots(),
							null);
					// FFT analyzer tabs get the same nV/√Hz, log-log setup as baseband sections in
					// the combined format.
					if (t[i] instanceof FFTAnalyzerTab) {
						cfg = ConfigManager.getConfig();
						cfg.bn.mnPl.chart.y.unit = eUnit.nV_p_sqrt_Hz;
						t[i].getPlotPanel().setAxisUnit(eUnit.Hz, eUnit.nV_p_sqrt_Hz);
						t[i].getPlotPanel().setAxisScale(eScale.LOG, eScale.LOG);
					}
				}
			}
		}
	}
	/**
	 * Loads a file that is possibly an XML file.
	 * @param file The plot file.
	 */
	public static void loadUserPlot(File file) {
		// The selected tab is taken once, before parsing; plot-type sections from the file all
		// load into this tab's panel.
		Tab selTab = Gui.gui.getSelectedTab();
		PlotPanel selPlotPanel = selTab.getPlotPanel();
		PlotMeasurementType importMeasurementType;
		
		// It's an (old or new) autosave plot file:
		if(file.getAbsolutePath().endsWith("xml") && ConfigManager.isXmlTabListPresent(file)) {
			// These flags are reassigned for each TAB section, so a file with several sections can
			// prompt once per section.
			boolean isCurrentTab = false;
			boolean isCompatibleType = false;
			boolean importClicked = false;
			XMLEventReader e;
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			try {
				e = factory.createXMLEventReader(new FileReader(file));
				XMLEvent ev;
				Attribute a = null;
				while (e.hasNext()) {
					ev = e.nextEvent();
					if (ev.isStartElement()) {
						StartElement el = ev.asStartElement();
						final PlotTags pt = PlotTags.getTagByString(el.getName().getLocalPart());
						if (pt != null && pt.equals(PlotTags.TAB)) {
							a = el.getAttributeByName(new QName(PlotTags.TAB.toString()));
							importMeasurementType = PlotMeasurementType.valueOfDesc(a.getValue());
							// A section counts as current when its type maps to the very tab
							// object that is selected.
							isCurrentTab = selTab == Gui.gui.getTabByPlotMeasurementType(importMeasurementType);
							isCompatibleType = PlotMeasurementType.isTypeCompatibleWith(Gui.gui.getSelectedPlotMeasurementType(), importMeasurementType);
							
							// A section from another tab is offered only when its type is
							// compatible; cancelling, or an incompatible type, leaves
							// importClicked false so nothing is loaded for it.
							if (!isCurrentTab) {
								if (isCompatibleType) {
									int ans = JOptionPane.showConfirmDialog(Gui.gui, 
											String.format(Lang.get(Lang.Str.DIALOG_IMPORT_TRACES_COMPATIBLE_MESSAGE), importMeasurementType.toString()),
											Lang.get(Lang.Str.DIALOG_IMPORT_TRACES_COMPATIBLE_TITLE),
											JOptionPane.OK_CANCEL_OPTION, 
											JOptionPane.QUESTION_MESSAGE);
									if(ans == JOptionPane.OK_OPTION)
										importClicked = true;
									else importClicked = false;
								} else {
									importClicked = false;
									JOptionPane.showMessageDialog(Gui.gui, 
											String.format(Lang.get(Lang.Str.DIALOG_IMPORT_TRACES_INCOMPATIBLE_MESSAGE), importMeasurementType.toString()),
											Lang.get(Lang.Str.DIALOG_IMPORT_TRACES_INCOMPATIBLE_TITLE),
											JOptionPane.WARNING_MESSAGE);
								}
							}
							// Current tab or confirmed import:
							if (isCurrentTab || importClicked) {
								// Plot-type sections go into the selected panel whichever tab they
								// were saved from.
								switch (importMeasurementType) {
								case AMPLITUDE_NOISE:
								case ADDITIVE_PHASENOISE:
								case BASEBAND:
								case ABSOLUTE_PHASENOISE_HIGHDRIFT:
								case ABSOLUTE_PHASENOISE:
								case TRANSIENT_ANALYSIS_BURST:
									PlotFormatReader.loadPlotFromFile(file, selPlotPanel.getPlotConfig(), selPlotPanel, selPlotPanel.colorSet, selPlotPanel.getPlots(), e);
									break;
								case TIME_STABILITY:
									StabilityFormatReader.loadPlotFromFile(file, e);
									break;
								case TRANSIENT_ANALYSIS:
									TransientFormatReader.loadPlotFromFile(file, e);
									break;
								default:
									break;
								}
							}
						}
					}
				}
				e.close();
			} catch (XMLStreamException | FileNotFoundException err) {
				Log.exception(err);
			}
		} else {
			// Paths not ending in "xml", or files without a tab list, go straight to the plot
			// reader for the selected panel with no event reader.
			PlotFormatReader.loadPlotFromFile(file, selPlotPanel.getPlotConfig(), selPlotPanel, selPlotPanel.colorSet, selPlotPanel.getPlots(), null);
		}

	}
}
