package dorrito.apph.data.reader;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ColorManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotXmlTag;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.signalfeedback.SignalPanel;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.cm.device.APDevice;
import dorrito.cm.device.Reference;
import dorrito.cm.manager.ConnectionManager;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class PlotFormatReader {
    /**
     * Shared by every load: it is created only while still null, so the file argument is opened on
     * the first call alone and later calls keep reading the same stream from where the previous
     * call stopped.
     */
    private static XMLEventReader xmlEventReader = null;

    /**
     * A loader reads one plot section into the given config, panel and dataset list.
     */
    private interface Loader {
        void loadPlotFromFile(File file, Config.MainPlotConfig plotConfig, PlotPanel parent, Set<Color> usedDataColors, List<PlotDataset2> plotDataList);

        void loadWindowPositions(File file, PlotPanel parent);
    }

    /**
     * Loader for format 60. Reads plot-level settings, then each dataset with its metadata, trace,
     * spurs and shadow trace.
     */
    private static class Loader_v60 implements Loader {
        @Override
        public void loadPlotFromFile(File file, Config.MainPlotConfig plotConfig, PlotPanel parent, Set<Color> usedDataColors, List<PlotDataset2> plotDataList) {
            // Logs only when newest(60) returns false.
            if (!PlotFormatReader.newest(60))
                Log.d("PlotDataset Loader_v%d loading dataset from %s", 60, file.getName());
            XMLEventReader reader;
            EndElement endElement = null;
            StartElement startElement;
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // External entities are not resolved, so a file cannot make the parser load other
            // files or URLs.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            try {
                // The factory above is only used when no reader exists yet.
                if (xmlEventReader == null)
                    xmlEventReader = factory.createXMLEventReader(new FileReader(file));
                reader = xmlEventReader;
                String eName;

                // Reads events until a TAB end tag closes the plot section or the stream has no
                // more events.
                do {
                    XMLEvent event = reader.nextEvent();
                    if (event.isEndElement()) {
                        endElement = event.asEndElement();
                    } else if (event.isStartElement()) {
                        startElement = event.asStartElement();
                        // Unrecognised top-level tags give null and are only logged. Their
                        // contents are then walked as ordinary events.
                        PlotXmlTag.PlotTags tag = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                        if (tag != null) {
                            switch (tag) {
                                case X_UNIT:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.x.unit = Helper.parseEUnit(event.asCharacters().getData(), ISample.eUnit.valueOf(PlotXmlTag.PlotTags.X_UNIT.defaultValue));
                                    }
                                    break;
                                case Y_UNIT:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.y.unit = Helper.parseEUnit(event.asCharacters().getData(), ISample.eUnit.valueOf(PlotXmlTag.PlotTags.Y_UNIT.defaultValue));
                                    }
                                    break;
                                case TITLE:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.title = event.asCharacters().getData();
                                    }
                                    break;
                                case SHOW_LEGEND:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.wLeg.vis = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_LEGEND.defaultValue));
                                    }
                                    break;
                                case SHOW_MARKER_LIST:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.wMark.vis = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_MARKER_LIST.defaultValue));
                                    }
                                    break;
                                case SHOW_SPUR_LIST:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.wSpur.vis = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_SPUR_LIST.defaultValue));
                                    }
                                    break;
                                case SHOW_STATISTICS:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.wStat.vis = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_STATISTICS.defaultValue));
                                    }
                                    break;
                                case SHOW_BASIC_INFO:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.wDUT.vis = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_BASIC_INFO.defaultValue));
                                    }
                                    break;
                                case X_LABEL:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.x.lbl = event.asCharacters().getData();
                                    }
                                    break;
                                case X_SCALE:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.x.scale = Helper.parseEScale(event.asCharacters().getData(), ISample.eScale.valueOf(PlotXmlTag.PlotTags.X_SCALE.defaultValue));
                                    }
                                    break;
                                // Reads nested elements until X_RANGE closes. Values of tags
                                // missing inside it stay 0 and false.
                                case X_RANGE:
                                    double
                                            upper = 0,
                                            lower = 0;
                                    boolean auto = false;
                                    do {
                                        event = reader.nextEvent();
                                        if (event.isEndElement()) {
                                            endElement = event.asEndElement();
                                        } else if (event.isStartElement()) {
                                            startElement = event.asStartElement();
                                            eName = startElement.getName().getLocalPart();
                                            switch (PlotXmlTag.PlotTags.getTagByString(eName)) {
                                                case X_AUTO_RANGE:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        auto = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.X_AUTO_RANGE.defaultValue));
                                                    }
                                                    break;
                                                case X_RANGE_MIN:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        lower = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.X_RANGE_MIN.defaultValue));
                                                    }
                                                    break;
                                                case X_RANGE_MAX:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        upper = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.X_RANGE_MIN.defaultValue));
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.X_RANGE.toString()));
                                    // Taking the min and max keeps the range ordered even if the
                                    // file stores the bounds swapped. For example, min 500 and max
                                    // 100 give 100..500. Auto range stores 0.0 for both.
                                    plotConfig.chart.x.rgMin = auto ? 0.0 : Math.min(upper, lower);
                                    plotConfig.chart.x.rgMax = auto ? 0.0 : Math.max(upper, lower);
                                    break;
                                case Y_LABEL:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.y.lbl = event.asCharacters().getData();
                                    }
                                    break;
                                case Y_SCALE:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.y.scale = Helper.parseEScale(event.asCharacters().getData(), ISample.eScale.valueOf(PlotXmlTag.PlotTags.Y_SCALE.defaultValue));
                                    }
                                    break;
                                case Y_RANGE:
                                    // The X_RANGE locals are reused, so they are reset here to
                                    // keep X values out of the Y range.
                                    upper = 0;
                                    lower = 0;
                                    auto = false;
                                    do {
                                        event = reader.nextEvent();
                                        if (event.isEndElement()) {
                                            endElement = event.asEndElement();
                                        } else if (event.isStartElement()) {
                                            startElement = event.asStartElement();
                                            eName = startElement.getName().getLocalPart();
                                            switch (PlotXmlTag.PlotTags.getTagByString(eName)) {
                                                case Y_AUTO_RANGE:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        auto = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.Y_AUTO_RANGE.defaultValue));
                                                    }
                                                    break;
                                                case Y_RANGE_MIN:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        lower = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.Y_RANGE_MIN.defaultValue));
                                                    }
                                                    break;
                                                case Y_RANGE_MAX:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        upper = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.Y_RANGE_MIN.defaultValue));
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.Y_RANGE.toString()));
                                    // Unlike the X range, the bounds are not reordered here.
                                    // JFreeChart's Range rejects lower > upper with an
                                    // IllegalArgumentException, which is not among the exceptions
                                    // caught below.
                                    Range yRange = new Range(lower, upper);
                                    plotConfig.chart.y.rgMin = auto ? 0.0 : yRange.getLowerBound();
                                    plotConfig.chart.y.rgMax = auto ? 0.0 : yRange.getUpperBound();
                                    break;
                                case SPUR_UNIT:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.spurUnit = Helper.parseEUnit(event.asCharacters().getData(), ISample.eUnit.valueOf(PlotXmlTag.PlotTags.SPUR_UNIT.defaultValue));
                                    }
                                    break;
                                // Each PLOT_DATASET inside the list becomes one PlotDataset2
                                // appended to plotDataList.
                                case PLOT_DATASET_LIST:
                                    int index;
                                    // Starts at -1 so the first closing PLOT_DATASET tag makes it
                                    // 0, matching a zero-based INDEX.
                                    int datLst = -1;
                                    do {
                                        event = reader.nextEvent();
                                        if (event.isEndElement()) {
                                            endElement = event.asEndElement();
                                        } else if (event.isStartElement()) {
                                            startElement = event.asStartElement();
                                            if (startElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.PLOT_DATASET.toString())) {
                                                // The dataset's position comes from its INDEX
                                                // attribute, not from its order in the file. It
                                                // decides which closing tag ends the dataset.
                                                index = Helper.parseInt(startElement.getAttributeByName(new QName(PlotXmlTag.PlotTags.INDEX.toString())).getValue(),
                                                        Integer.parseInt(PlotXmlTag.PlotTags.INDEX.defaultValue));
                                                String name = "";
                                                String
                                                    devSerial = null,
                                                    devDesc = null,
                                                    devFWVer = null,
                                                    guiVer = null;
                                                Color lineColor = null;
                                                double
                                                    foi = 0.0,
                                                    poi = 0.0,
                                                    gain = 0.0,
                                                    fBW = 0.0,
                                                    spurMargin = 0.0,
                                                    smoothingAperture = 0.0,
                                                    scaleFactorInDB = 0.0,
                                                    kPhiA = 0.0,
                                                    kPhiB = 0.0,
                                                    sensA = 0.0,
                                                    sensB = 0.0,
                                                    measurementTime = 0.0,
                                                    pRate = 0.0,
                                                    dCycle = 0.0,
                                                    offsetLow = 10.0,
                                                    offsetUp = 1E08,
                                                    manualFreq = 1E08;
                                                int
                                                    nAver = 0,
                                                    nCorr = 0,
                                                    data_size = 0;
                                                boolean
                                                    showSpur = false,
                                                    isPulsed = false,
                                                    show = false,
                                                    showShadow = false;
                                                // Stays null unless TYPE is present. It is passed on
                                                // to MeasurementInfo as null in that case.
                                                PlotDataset2.PlotMeasurementType type = null;
                                                ArrayList<Spur2> spurs = null;
                                                double[] shadowTraceData = null, xAxisValues = null, yAxisValues = null;
                                                // Nine entries, one per frequency range. Each
                                                // defaults to 1 when SAMP_RES does not set it.
                                                int[] samplePoints = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1};// [i] how many pts for i-th freq range
                                                SignalPanel.FrequencyRange sampleRange = SignalPanel.FrequencyRange.AUTO;
                                                APDevice.ReferenceMode refMode = APDevice.ReferenceMode.INTERNAL_STANDARD;
                                                Config.RefChannelConfig refChannel1 = new Config.RefChannelConfig();
                                                Config.RefChannelConfig refChannel2 = new Config.RefChannelConfig();
                                                Config.SupTypConfig dutPwrConfig1 = new Config.SupTypConfig();
                                                Config.SupTypConfig dutPwrConfig2 = new Config.SupTypConfig();
                                                Config.SupTypConfig dutPwrConfigT = new Config.SupTypConfig();
                                                XYSeries series = null;
                                                Reference ref = null;
                                                Date date = null;
                                                do {
                                                    event = reader.nextEvent();
                                                    if (event.isEndElement()) {
                                                        endElement = event.asEndElement();
                                                        if (endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.PLOT_DATASET.toString())) {
                                                            // Counts closed datasets so the loop condition below
                                                            // can match a dataset's INDEX attribute.
                                                            datLst++;
                                                        }
                                                    } else if (event.isStartElement()) {
                                                        startElement = event.asStartElement();
                                                        eName = startElement.getName().getLocalPart();
                                                        switch (PlotXmlTag.PlotTags.getTagByString(eName)) {
                                                            case DATA_NAME:
                                                                // StAX may split one text node into several
                                                                // character events, so all of them are joined before
                                                                // the name is checked.
                                                                for (event = reader.nextEvent(); event.isCharacters(); event = reader.nextEvent()) {
                                                                    name += event.asCharacters().getData();
                                                                }
                                                                name = checkForUnsupportedChars(name);
                                                                break;
                                                            case DEV_SERIAL:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    devSerial = event.asCharacters().getData();
                                                                }
                                                                break;
                                                            case DEV_DESC:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    devDesc = event.asCharacters().getData();
                                                                }
                                                                break;
                                                            case DEV_FW:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    devFWVer = event.asCharacters().getData();
                                                                }
                                                                break;
                                                            case GUI_V:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    guiVer = event.asCharacters().getData();
                                                                }
                                                                break;
                                                            case DATA_COLOR:
                                                                int[] clr = new int[3];
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        int colorIndex = Helper.parseInt(startElement.getAttributeByName(new QName(PlotXmlTag.PlotTags.INDEX.toString())).getValue(),
                                                                                Integer.parseInt(PlotXmlTag.PlotTags.INDEX.defaultValue));
                                                                        event = reader.nextEvent();
                                                                        // Color components outside indices 0..2 are ignored,
                                                                        // and missing ones stay 0. For example, only index 0
                                                                        // = 255 gives Color(255, 0, 0). java.awt.Color
                                                                        // throws IllegalArgumentException for component
                                                                        // values outside 0..255.
                                                                        if (event.isCharacters() && colorIndex >= 0 && colorIndex < clr.length) {
                                                                            clr[colorIndex] = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.COLOR.defaultValue));
                                                                        }

                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.DATA_COLOR.toString()));
                                                                // lineColor stays null when DATA_COLOR is absent
                                                                // from the dataset.
                                                                lineColor = new Color(clr[0], clr[1], clr[2]);
                                                                break;
                                                            case CARRIER_FREQUENCY: // FOI
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    foi = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.CARRIER_FREQUENCY.defaultValue));
                                                                }
                                                                break;
                                                            case POWER: // POI
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    poi = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.POWER.defaultValue));
                                                                }
                                                                break;
                                                            case IF_GAIN: // GAIN
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    gain = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.IF_GAIN.defaultValue));
                                                                }
                                                                break;
                                                            case F_BW: // FILTER BANDWIDTH
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    fBW = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.F_BW.defaultValue));
                                                                }
                                                                break;
                                                            case X_UNIT:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    Helper.parseEUnit(event.asCharacters().getData(), ISample.eUnit.valueOf(PlotXmlTag.PlotTags.X_UNIT.defaultValue));// value not used
                                                                }
                                                                break;
                                                            case Y_UNIT:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    Helper.parseEUnit(event.asCharacters().getData(), ISample.eUnit.valueOf(PlotXmlTag.PlotTags.X_UNIT.defaultValue));// value not used
                                                                }
                                                                break;
                                                            /* SAMPLER SETUP */
                                                            case N_AVER:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    nAver = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.N_AVER.defaultValue));
                                                                }
                                                                break;
                                                            case N_CORR:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    nCorr = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.N_CORR.defaultValue));
                                                                }
                                                                break;
                                                            case SHOW_SPUR:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    showSpur = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_SPUR.defaultValue));
                                                                }
                                                                // falls through to SPUR_MARGIN
                                                            case SPUR_MARGIN:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    spurMargin = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SPUR_MARGIN.defaultValue));
                                                                }
                                                                break;
                                                            case SMOOTHING_APERTURE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    smoothingAperture = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SMOOTHING_APERTURE.defaultValue));
                                                                }
                                                                break;
                                                            case SCALE_FACTOR_IN_DB:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    scaleFactorInDB = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble((PlotXmlTag.PlotTags.SCALE_FACTOR_IN_DB.defaultValue)));
                                                                }
                                                                break;
                                                            // sensor correction
                                                            case K_PHI_A:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    kPhiA = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.K_PHI_A.defaultValue));
                                                                }
                                                                break;
                                                            case K_PHI_B:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    kPhiB = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.K_PHI_B.defaultValue));
                                                                }
                                                                break;
                                                            case SENS_A:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    sensA = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SENS_A.defaultValue));
                                                                }
                                                                break;
                                                            case SENS_B:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    sensB = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SENS_B.defaultValue));
                                                                }
                                                                break;
                                                            // measurement parameters
                                                            case MEASUREMENT_TIME:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    measurementTime = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.MEASUREMENT_TIME.defaultValue));
                                                                }
                                                                break;
                                                            // pulse parameters
                                                            case PULSED:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    isPulsed = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.PULSED.defaultValue));
                                                                }
                                                                break;
                                                            case PULSE_RATE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    pRate = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.PULSE_RATE.defaultValue));
                                                                }
                                                                break;
                                                            case DUTY_CYCLE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    dCycle = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.DUTY_CYCLE.defaultValue));
                                                                }
                                                                break;
                                                            /* METADATA */
                                                            case TYPE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    type = Helper.parseMeasurementType(event.asCharacters().getData(), PlotDataset2.PlotMeasurementType.valueOfDesc(PlotXmlTag.PlotTags.TYPE.defaultValue));
                                                                }
                                                                break;
                                                            case REF: // Reference type
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // The board is always A here. Only the reference
                                                                    // board type comes from the file.
                                                                    ref = new Reference(Helper.parseReferenceBoard(event.asCharacters().getData(), Reference.ReferenceBoard.valueOf(PlotXmlTag.PlotTags.REF.defaultValue)), ConnectionManager.Board.A);
                                                                }
                                                                break;
                                                            case TIME_STAMP:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // The number is taken as milliseconds since the
                                                                    // epoch, as java.util.Date(long) expects.
                                                                    date = new Date(Helper.parseLong(event.asCharacters().getData(), Long.parseLong(PlotXmlTag.PlotTags.TIME_STAMP.defaultValue)));
                                                                }
                                                                break;
                                                            case SHOW:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    show = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW.defaultValue));
                                                                }
                                                                break;
                                                            /* USER SETUP */
                                                            case MANUAL_FREQ:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    manualFreq = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.MANUAL_FREQ.defaultValue));
                                                                }
                                                                break;
                                                            case OFFSET_LOW:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    offsetLow = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.DUTY_CYCLE.defaultValue));
                                                                }
                                                                break;
                                                            case OFFSET_UP:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    offsetUp = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.DUTY_CYCLE.defaultValue));
                                                                }
                                                                break;
                                                            case SAMP_RES:
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        int resIndex = Helper.parseInt(startElement.getAttributeByName(new QName(PlotXmlTag.PlotTags.INDEX.toString())).getValue(),
                                                                                Integer.parseInt(PlotXmlTag.PlotTags.INDEX.defaultValue));
                                                                        event = reader.nextEvent();
                                                                        // Indices outside the nine frequency ranges are
                                                                        // skipped. Unlisted ranges keep their default of 1
                                                                        // point.
                                                                        if (event.isCharacters() && resIndex >= 0 && resIndex < samplePoints.length) {
                                                                            samplePoints[resIndex] = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.SAMP_RES_FACT_N.defaultValue));
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SAMP_RES.toString()));
                                                                break;
                                                            case FREQ_RANGE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // The text is filtered with checkForUnsupportedChars
                                                                    // before lookup, as the dataset name is.
                                                                    sampleRange = SignalPanel.FrequencyRange.getFrequencyRangeByString(checkForUnsupportedChars(event.asCharacters().getData()));
                                                                }
                                                                break;
                                                            case REF_MODE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    refMode = APDevice.ReferenceMode.getReferenceModeByString(event.asCharacters().getData());
                                                                }
                                                                break;
                                                            case CHAN_1:
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case SENS_EX:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel1.sensEx = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SENS_EX.defaultValue));
                                                                                }
                                                                                break;
                                                                            case TR_LOW:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel1.lTRg = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.TR_LOW.defaultValue));
                                                                                }
                                                                                break;
                                                                            case TR_UP:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel1.uTRg = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.TR_UP.defaultValue));
                                                                                }
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.CHAN_1.toString()));
                                                                break;
                                                            case CHAN_2:
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case SENS_EX:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel2.sensEx = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SENS_EX.defaultValue));
                                                                                }
                                                                                break;
                                                                            case TR_LOW:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel2.lTRg = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.TR_LOW.defaultValue));
                                                                                }
                                                                                break;
                                                                            case TR_UP:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel2.uTRg = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.TR_UP.defaultValue));
                                                                                }
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.CHAN_2.toString()));
                                                                break;
                                                            /* DUT setup */
                                                            case SUP_1:
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case SUP_STATUS:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig1.stat = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SUP_STATUS.defaultValue));
                                                                                }
                                                                                break;
                                                                            case SUP_VOLTAGE:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig1.volt = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SUP_VOLTAGE.defaultValue));
                                                                                }
                                                                                break;
                                                                            case SUP_CURRENT:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig1.curr = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SUP_CURRENT.defaultValue));
                                                                                }
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SUP_1.toString()));
                                                                break;
                                                            case SUP_2:
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case SUP_STATUS:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig2.stat = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SUP_STATUS.defaultValue));
                                                                                }
                                                                                break;
                                                                            case SUP_VOLTAGE:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig2.volt = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SUP_VOLTAGE.defaultValue));
                                                                                }
                                                                                break;
                                                                            case SUP_CURRENT:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig2.curr = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SUP_CURRENT.defaultValue));
                                                                                }
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SUP_2.toString()));
                                                                break;
                                                            case DUT_TUNE:
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case SUP_STATUS:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfigT.stat = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SUP_STATUS.defaultValue));
                                                                                }
                                                                                break;
                                                                            case SUP_VOLTAGE:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfigT.volt = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SUP_VOLTAGE.defaultValue));
                                                                                }
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.DUT_TUNE.toString()));
                                                                break;
                                                            // DATA ARRAYS
                                                            case DATA_TEMP:
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case DATA_SIZE:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    data_size = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.DATA_SIZE.defaultValue));
                                                                                }
                                                                                break;
                                                                            case X_AXIS:
                                                                                event = reader.nextEvent();  // fetch all data
                                                                                String contents = "";
                                                                                // Large arrays usually arrive as several character
                                                                                // events. They are concatenated first so
                                                                                // deserializeData sees the whole text. The loop
                                                                                // leaves event on the first non-character event,
                                                                                // normally the X_AXIS end tag, and that event is not
                                                                                // examined by the surrounding loop.
                                                                                while (event.isCharacters()) {
                                                                                    contents += event.asCharacters().getData();
                                                                                    event = reader.nextEvent();
                                                                                }
                                                                                xAxisValues = deserializeData(contents);
                                                                                break;
                                                                            case Y_AXIS:
                                                                                event = reader.nextEvent();
                                                                                contents = "";
                                                                                while (event.isCharacters()) {
                                                                                    contents += event.asCharacters().getData();
                                                                                    event = reader.nextEvent();
                                                                                }
                                                                                yAxisValues = deserializeData(contents);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.DATA_TEMP.toString()));
                                                                // The series takes the name read so far, so
                                                                // DATA_NAME must come before DATA_TEMP in the file
                                                                // for the series to be named.
                                                                series = new XYSeries(name);
                                                                // Only points present in all three sources are
                                                                // added. For example, data_size 5, 4 X values and 6
                                                                // Y values give 4 items. If either array is missing,
                                                                // the series is empty.
                                                                int itemCount = (xAxisValues == null || yAxisValues == null) ? 0
                                                                        : Math.min(data_size, Math.min(xAxisValues.length, yAxisValues.length));
                                                                for (int i = 0; i < itemCount; ++i) {
                                                                    series.add(new XYDataItem(xAxisValues[i], yAxisValues[i]));
                                                                }
                                                                break;
                                                            case SPUR_LIST:
                                                                // A new list is made for every SPUR_LIST. A dataset
                                                                // without one passes null spurs.
                                                                spurs = new ArrayList<>();
                                                                // Same counting scheme as datLst, applied to SPUR
                                                                // closing tags within this list.
                                                                int spurInt = -1;
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        if (startElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SPUR.toString())) {
                                                                            double sprAll = 0.0;
                                                                            double sprFq = 0.0;
                                                                            double sprPower = 0.0;
                                                                            double dbcPhzVal = 0.0;
                                                                            double dbcVal = 0.0;
                                                                            // Stays null unless the spur has a DBCPHZ_TEMP
                                                                            // element, which the bound lookup below relies on.
                                                                            double[][] spurPlot = null;
                                                                            int spurIndex = Helper.parseInt(startElement.getAttributeByName(new QName(PlotXmlTag.PlotTags.INDEX.toString())).getValue(),
                                                                                    Integer.parseInt(PlotXmlTag.PlotTags.INDEX.defaultValue));
                                                                            do {
                                                                                event = reader.nextEvent();
                                                                                if (event.isEndElement()) {
                                                                                    endElement = event.asEndElement();
                                                                                    if (endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SPUR.toString())) {
                                                                                        spurInt++;
                                                                                    }
                                                                                } else if (event.isStartElement()) {
                                                                                    startElement = event.asStartElement();
                                                                                    PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                                    switch (t) {
                                                                                        case FREQ:
                                                                                            event = reader.nextEvent();
                                                                                            if (event.isCharacters()) {
                                                                                                sprFq = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.FREQ.defaultValue));
                                                                                            }
                                                                                            break;
                                                                                        case THRESH:
                                                                                            event = reader.nextEvent();
                                                                                            if (event.isCharacters()) {
                                                                                                sprAll = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.THRESH.defaultValue));
                                                                                            }
                                                                                            break;
                                                                                        case REP_VALUE:
                                                                                            event = reader.nextEvent();
                                                                                            if (event.isCharacters()) {
                                                                                                sprPower = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.REP_VALUE.defaultValue));
                                                                                            }
                                                                                            break;
                                                                                        case DBCPHZ_VAL:
                                                                                            event = reader.nextEvent();
                                                                                            if (event.isCharacters()) {
                                                                                                dbcPhzVal = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.DBCPHZ_VAL.defaultValue));
                                                                                            }
                                                                                            break;
                                                                                        case DBC_VAL:
                                                                                            event = reader.nextEvent();
                                                                                            if (event.isCharacters()) {
                                                                                                dbcVal = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.DBC_VAL.defaultValue));
                                                                                            }
                                                                                            break;
                                                                                        case DBCPHZ_TEMP:
                                                                                            do {
                                                                                                event = reader.nextEvent();
                                                                                                if (event.isEndElement()) {
                                                                                                    endElement = event.asEndElement();
                                                                                                } else if (event.isStartElement()) {
                                                                                                    startElement = event.asStartElement();
                                                                                                    PlotXmlTag.PlotTags t1 = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                                                    switch (t1) {
                                                                                                        case DATA_SIZE:
                                                                                                            event = reader.nextEvent();
                                                                                                            if (event.isCharacters()) {
                                                                                                                data_size = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.DATA_SIZE.defaultValue));
                                                                                                            }
                                                                                                            break;
                                                                                                        case X_AXIS:
                                                                                                            event = reader.nextEvent();  // fetch all data
                                                                                                            String contents = "";
                                                                                                            while (event.isCharacters()) {
                                                                                                                contents += event.asCharacters().getData();
                                                                                                                event = reader.nextEvent();
                                                                                                            }
                                                                                                            xAxisValues = deserializeData(contents);
                                                                                                            break;
                                                                                                        case Y_AXIS:
                                                                                                            event = reader.nextEvent();
                                                                                                            contents = "";
                                                                                                            while (event.isCharacters()) {
                                                                                                                contents += event.asCharacters().getData();
                                                                                                                event = reader.nextEvent();
                                                                                                            }
                                                                                                            yAxisValues = deserializeData(contents);
                                                                                                            break;
                                                                                                        default:
                                                                                                            break;
                                                                                                    }
                                                                                                }
                                                                                            } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.DBCPHZ_TEMP.toString()));
                                                                                            // Reuses the dataset's xAxisValues and yAxisValues
                                                                                            // (and data_size above). The main series was already
                                                                                            // built when DATA_TEMP closed, so overwriting these
                                                                                            // arrays here does not change it, provided DATA_TEMP
                                                                                            // comes first.
                                                                                            spurPlot = new double[][]{xAxisValues, yAxisValues};
                                                                                            break;
                                                                                        default:
                                                                                            break;
                                                                                    }
                                                                                }
                                                                            } while (!(endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SPUR.toString()) && spurIndex == spurInt));
                                                                            // The spur's bounds are the first and last X values
                                                                            // of its DBCPHZ_TEMP trace. For example, X = [100,
                                                                            // 150, 300] gives lowBnd 100 and upBnd 300. This
                                                                            // needs DBCPHZ_TEMP inside the spur and a non-empty
                                                                            // X array.
                                                                            final double lowBnd = spurPlot[0][0];
                                                                            final double upBnd = spurPlot[0][spurPlot[0].length - 1];
                                                                            spurs.add(new Spur2(spurIndex, lowBnd, sprFq, upBnd, dbcVal, dbcPhzVal, sprAll, sprAll, sprPower, spurPlot));
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SPUR_LIST.toString()));
                                                                break;
                                                            case SHOW_SHADOW:
                                                                event = reader.nextEvent();  // fetch SHOW_SHADOW
                                                                if (event.isCharacters()) {
                                                                    showShadow = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_SHADOW.defaultValue));
                                                                }
                                                                break;
                                                            case SHADOW_SIZE:
                                                                event = reader.nextEvent();  // fetch shadow size
                                                                if (event.isCharacters()) {
                                                                    // Shares data_size with the DATA_TEMP and
                                                                    // DBCPHZ_TEMP sizes. Whichever of these is read last
                                                                    // holds the value.
                                                                    data_size = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.SHADOW_SIZE.defaultValue));
                                                                }
                                                                break;
                                                            case SHADOW_TRACE_DATA:
                                                                event = reader.nextEvent();  // fetch shadow data
                                                                String contents = "";
                                                                // Same concatenation as for the axis data. An empty
                                                                // element leaves shadowTraceData null rather than
                                                                // passing an empty string to deserializeData.
                                                                while (event.isCharacters()) {
                                                                    contents += event.asCharacters().getData();
                                                                    event = reader.nextEvent();
                                                                }
                                                                if (contents.length() > 0) {
                                                                    shadowTraceData = deserializeData(contents);
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }

                                                } while (!(endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.PLOT_DATASET.toString()) && index == datLst));
                                                // The period is derived from the duty cycle and
                                                // rate. For example, 0.5 / 1000 = 0.0005. Because
                                                // this is double division, a pRate of 0 gives
                                                // Infinity, or NaN when dCycle is also 0, instead of
                                                // an exception.
                                                double tPer = dCycle / pRate;
                                                // Each dataset gets its own APAxes built from the
                                                // panel's current axes at load time.
                                                APAxes a = new APAxes(parent.getCurrentAxes());
                                                PlotDataset2.MeasurementInfo mInfo = new PlotDataset2.MeasurementInfo(type, ref, offsetLow, offsetUp, refMode,
                                                        samplePoints, sampleRange, manualFreq, refChannel1, refChannel2,
                                                        dutPwrConfig1, dutPwrConfig2, dutPwrConfigT,
                                                        isPulsed, pRate,
                                                        tPer, dCycle,
                                                        nAver, nCorr, fBW, foi, poi, kPhiA, kPhiB, sensA, sensB, gain, measurementTime, date,
                                                        devSerial, devFWVer, devDesc, guiVer);
                                                // The dataset name, colour, visibility, smoothing,
                                                // dB shift, shadow and spur settings read above all
                                                // go into the plot setup.
                                                PlotDataset2.PlotSetup vis = new PlotDataset2.PlotSetup(name,
                                                        a,
                                                        lineColor, show, false,
                                                        smoothingAperture,
                                                        scaleFactorInDB, showShadow, false,
                                                        showSpur,
                                                        spurMargin);
                                                PlotDataset2 plot = new PlotDataset2(parent, series, shadowTraceData, mInfo, vis, spurs);
                                                // The dB scale factor is passed both in the setup
                                                // and through setShiftDB.
                                                plot.setShiftDB(scaleFactorInDB);

                                                // Datasets are added as soon as they are complete.
                                                // If a later one fails, the earlier ones stay in
                                                // plotDataList.
                                                plotDataList.add(plot);
                                                // The colour is taken from the built plot rather
                                                // than lineColor, and registered as used for this
                                                // panel.
                                                ColorManager.addUsedColor(parent, plot.getColor());
                                            }
                                        }
                                    } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.PLOT_DATASET_LIST.toString()));
                                    break;
                                default:
                                    break;
                            }
                        } else
                            Log.w(String.format("Unsupported XML tag found: \"%s\". Its value was not loaded.", startElement.getName().getLocalPart()));
                    }

                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.TAB.toString()) && reader.hasNext());
                // The panel is refreshed once, after every dataset in the section has been read.
                parent.refreshPlot();
                parent.refreshRenderer();
                parent.refreshAxes();
                parent.refreshMarkerList();
                parent.refreshPlot();
                // The tab's measurement type is looked up through Gui.gui only to label the log
                // message.
                Log.d(String.format("PlotDataset from %s tab was loaded successfully.", Gui.gui.getPlotMeasurementTypeByTab(parent.getParentTab()).toString()));
            } catch (XMLStreamException | IOException xse) {
                Log.w("Could not load plots correctly: " + xse.getLocalizedMessage());
            } catch (EnumConstantNotPresentException | NumberFormatException ecn) {
                Log.w("Could not load plots correctly: Parsing error");
            }
        }
    }
}
