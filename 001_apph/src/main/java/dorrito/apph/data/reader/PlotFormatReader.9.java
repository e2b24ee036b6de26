package dorrito.apph.data.reader;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ColorManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.Log;
import dorrito.cm.device.Reference;
import dorrito.cm.manager.ConnectionManager;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class PlotFormatReader {

    private interface Loader {
        void loadPlotFromFile(File f, Config.MainPlotConfig pConfig, PlotPanel p, Set<Color> set, List<PlotDataset2> l);
        void loadWindowPositions(File f, PlotPanel p);
    }
    
    private static class Loader_v30 implements Loader {

        private static final int version = 30;

        @Override
        public void loadPlotFromFile(File f, Config.MainPlotConfig pConfig, PlotPanel p, Set<Color> set, List<PlotDataset2> l) {
            if (!newest(version))
                Log.d("Loader_v%d loading plot from %s", version, f.getName());
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(f));
            } catch (FileNotFoundException e1) {
                return;
            }
            try {
                int mainVersion = dis.readInt();
                if (mainVersion != version) {
                    dis.close();
                    return;
                }
                int nrPlots = dis.readInt();
                                
                pConfig.chart.x.unit = ISample.eUnit.getUnit(dis.readInt());
                pConfig.chart.y.unit = ISample.eUnit.getUnit(dis.readInt());
                		
                int sizeT = dis.readInt();
                StringBuffer strTitle = new StringBuffer();
                for (int j = 0; j < sizeT; j++)
                    strTitle.append(dis.readChar());
                pConfig.chart.title = strTitle.toString();
                
                dis.readBoolean(); // value not used
                pConfig.wLeg.vis = dis.readBoolean();
                dis.readBoolean(); // value not used
                pConfig.wMark.vis = dis.readBoolean();
                pConfig.wSpur.vis = dis.readBoolean();
                pConfig.wStat.vis = dis.readBoolean();
                pConfig.wDUT.vis = dis.readBoolean();
                            
                int sizeLbl = dis.readInt();
                pConfig.chart.x.lbl = "";
                for (int j = 0; j < sizeLbl; j++)
                    pConfig.chart.x.lbl += dis.readChar();    
                sizeLbl = dis.readInt();
                pConfig.chart.y.lbl = "";
                for (int j = 0; j < sizeLbl; j++)
                    pConfig.chart.y.lbl += dis.readChar();
                
                pConfig.chart.x.scale = ISample.eScale.getScale(dis.readInt());
                pConfig.chart.y.scale = ISample.eScale.getScale(dis.readInt());
                		
                boolean bRg = dis.readBoolean();
                Range rgX = new Range(dis.readDouble(), dis.readDouble());
                pConfig.chart.x.rgMin = (bRg) ? 0 : rgX.getLowerBound();
                pConfig.chart.x.rgMax = (bRg) ? 0 : rgX.getUpperBound();
                
                bRg = dis.readBoolean();
                Range rgY = new Range(dis.readDouble(), dis.readDouble());
    
                pConfig.chart.y.rgMin = (bRg) ? 0 : rgY.getLowerBound();
                pConfig.chart.y.rgMax = (bRg) ? 0 : rgY.getUpperBound();
                
                pConfig.spurUnit = ISample.eUnit.getUnit(dis.readInt());
                
                int nrDocked = dis.readInt();
                int[] winPos = new int[nrDocked];
                for (int k = 0; k < nrDocked; k++)
                    winPos[k] = dis.readInt();
                p.getChartPanel().setWinPositions(winPos);

                int nrMarkers = dis.readInt();
                if (p.getMarkers() != null)
                    p.clearMarkers();
                for (int k = 0; k < nrMarkers; k++) {
                    int markerNumber = dis.readInt();
                    double freq = dis.readDouble();
                    ISample.eUnit markerUnit = ISample.eUnit.getUnit(dis.readInt());
                    boolean isSynthMarker = dis.readBoolean();
                    Marker m = new Marker(freq, -1.0, markerUnit, isSynthMarker);
                    m.number = markerNumber;
                    p.getMarkers().add(m);
                }
                
                for (int k = 0; k < nrPlots; k++) {
                    sizeT = dis.readInt();
                    String title = "";
                    for (int j = 0; j < sizeT; j++)
                        title += dis.readChar();
                    sizeT = dis.readInt();
                    String comment = "";
                    for (int j = 0; j < sizeT; j++)
                        comment += dis.readChar();
                    sizeT = dis.readInt();
                    String measUser = "";
                    for (int j = 0; j < sizeT; j++)
                        measUser += dis.readChar();
                    sizeT = dis.readInt();
                    String cableNr = "";
                    for (int j = 0; j < sizeT; j++)
                        cableNr += dis.readChar();
                    sizeT = dis.readInt();
                    String extraInfo = "";
                    for (int j = 0; j < sizeT; j++)
                        extraInfo += dis.readChar();
                    
                    int r = dis.readInt();
                    int g = dis.readInt();
                    int b = dis.readInt();
                    Color c = new Color(r, g, b);
                    double freqMin = dis.readDouble();
                    double freqMax = dis.readDouble();
                    double nrSteps = dis.readDouble();
                    double powerFixed = dis.readDouble();
                    
                    String strPrim = dis.readUTF();
                    ISample.eUnit primUnit = ISample.eUnit.valueOf(strPrim);
                    
                    String strSec = dis.readUTF();
                    ISample.eUnit secUnit = ISample.eUnit.valueOf(strSec);
                    
                    int avFac = dis.readInt();
                    int corrFac = dis.readInt();
                    
                    boolean removeSpur = dis.readBoolean();
                    double spurThreshold = dis.readDouble();
                    double smoothingAlpha = dis.readDouble();
                    double scaleFactorPri = dis.readDouble();
                    double scaleFactorSec = dis.readDouble();
                    
                    double dutTemp = dis.readDouble();
                    double lossCableA = dis.readDouble();
                    double lossCableB = dis.readDouble();
                    double sensitivity = dis.readDouble();
                    
                    boolean bCalibrated = dis.readBoolean();
                    double mechSWR = dis.readDouble();
                    double jitter = dis.readDouble();
                    double jitterWebber = jitter / mechSWR;
                    
                    String mtStr = dis.readUTF();
                    PlotDataset2.PlotMeasurementType mt = PlotDataset2.PlotMeasurementType.valueOf(mtStr);
                    
                    String refBoard = dis.readUTF();
                    Reference ref = new Reference(Reference.ReferenceBoard.valueOf(refBoard), ConnectionManager.Board.A);
                    long date = dis.readLong();
                    Date d = new Date(date);
                    
                    boolean bShowGraph = dis.readBoolean();

                    XYSeries series = new XYSeries(title);
                    int num = dis.readInt();
                    for (int i = 0; i < num; i++)
                        series.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
                    
                    XYSeries spurData = new XYSeries(title);
                    int num2 = dis.readInt();
                    for (int i = 0; i < num2; i++)
                        spurData.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
                    
                    int nrSpurs = dis.readInt();
                    List<Spur> spurList = new ArrayList<>();
                    for (int i = 0; i < nrSpurs; i++) {
                        dis.readUTF(); // value not used
                        Spur spur = new Spur(dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble(), 0);
                        spurList.add(spur);
                    }
                    
                    boolean showShadowTrace = dis.readBoolean();
                    int numElements = dis.readInt();
                    double[] shadowData = numElements > 0 ? new double[numElements] : null;
                    for (int i = 0; i < numElements; i++)
                        shadowData[i] = dis.readDouble();
                    
                    APAxes apAxes = new APAxes(p.getCurrentAxes());
                    PlotDataset newPl = new PlotDataset(title, mt, ref, new PlotInfo(mt, powerFixed, freqMin, freqMax, nrSteps, avFac, corrFac, 
                            apAxes, scaleFactorSec, dutTemp, lossCableA, lossCableB, sensitivity, bCalibrated, mechSWR, jitterWebber, 
                            jitter, comment, cableNr, measUser, extraInfo, d), series, spurData, c, bShowGraph, false);
                    newPl.setData(series, new PlotInfo(mt, powerFixed, freqMin, freqMax, nrSteps, avFac, corrFac, apAxes, 
                            scaleFactorSec, dutTemp, lossCableA, lossCableB, sensitivity, bCalibrated, mechSWR, jitterWebber, 
                            jitter, comment, cableNr, measUser, extraInfo, d), spurList);
                    newPl.setSpurData(spurData);
                    newPl.setUnit(primUnit, secUnit);
                    newPl.setSpurHandling(removeSpur, spurThreshold);
                    newPl.getPlotInfo().aver = avFac;
                    newPl.getPlotInfo().corr = corrFac;
                    newPl.setSmoothing(smoothingAlpha);
                    newPl.setScaleFactor(scaleFactorPri);
                    synchronized (l) {
                        PlotDataset2 newPl2 = convertOldDataset(p, newPl);
                        l.add(newPl2);
                        ColorManager.addUsedColor(p, newPl.getColor());
                        p.getModel().fireTableRowsInserted(l.size() - 1, l.size() - 1);
                    }
                    set.remove(c);
                    newPl.setShadowTrace(shadowData);
                    newPl.setShowShadowTrace(showShadowTrace);
                }
                p.refreshPlot();
                p.refreshRenderer();
                p.refreshAxes();
                p.refreshMarkerList();
                p.refreshPlot();
                dis.close();
            } catch (IOException e) {
                Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void loadWindowPositions(File f, PlotPanel p) {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(f));
            } catch (FileNotFoundException e) {
                return;
            }
            try {
                @SuppressWarnings("unused")
                Object[] s2 = {dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt()};
                int sizeTitle = dis.readInt();
                for (int i = 0; i < sizeTitle; i++)
                    dis.readChar();
                @SuppressWarnings("unused")
                Object[] s3 = {dis.readBoolean(), dis.readBoolean(), dis.readBoolean(), dis.readBoolean(), 
                                            dis.readBoolean(), dis.readBoolean(), dis.readBoolean()};
                int sizeX = dis.readInt();
                for (int i = 0; i < sizeX; i++)
                    dis.readChar();
                int sizeY = dis.readInt();
                for (int i = 0; i < sizeY; i++)
                    dis.readChar();
                @SuppressWarnings("unused")
                Object[] s5 = {dis.readInt(), dis.readInt(), dis.readBoolean(), dis.readDouble(), dis.readDouble(),
                                            dis.readBoolean(), dis.readDouble(), dis.readDouble(), dis.readInt()};
                int nrDocked = dis.readInt();
                int[] winPos = new int[nrDocked];
                for (int k = 0; k < nrDocked; k++)
                    winPos[k] = dis.readInt();
                p.getChartPanel().setWinPositions(winPos);

                dis.close();
            }
            catch (IOException e1) {
                Log.exception(e1);
                Log.w("Could not load plots correctly: " + e1.getLocalizedMessage());
            }
        }
    }
    
    private static class Loader_v50 implements Loader {

        private static final int version = 50;

        @Override
        public void loadPlotFromFile(File file, Config.MainPlotConfig conf, PlotPanel p, Set<Color> set, List<PlotDataset2> l) {
            if (!newest(version))
                Log.d("Loader_v%d loading plot from %s", version, file.getName());
            loadPlots(file, conf, p, set, l);
        }
        
        @Override
        public void loadWindowPositions(File f, PlotPanel p) {}
        
        public boolean loadPlots(File plotFile, Config.MainPlotConfig conf, PlotPanel p, Set<Color> set, List<PlotDataset2> l) {
            ObjectInputStream ois = null;
            try {
                FileInputStream fis = new FileInputStream(plotFile);
                ois = new ObjectInputStream(fis);
            } catch (Exception e) {
                Log.exception(e);
                return false;
            }
            try {
                int mainVersion = ois.readInt();
                if (mainVersion != version) {
                    ois.close();
                    return false;
                }
                int nrPlots = ois.readInt();
                synchronized (l) {
                    PlotDataset2.readFromFile(p, ois, l, nrPlots);
                    for (PlotDataset2 pl : l) {
                        p.getModel().fireTableRowsInserted(l.size() - 1, l.size() - 1);
                        set.remove(pl.getColor());
                        ColorManager.addUsedColor(p, pl.getColor());
                    }
                }
                p.refreshPlot();
                p.refreshRenderer();
                p.refreshAxes();
                p.refreshMarkerList();
                p.refreshPlot();
                ois.close();

            } catch (IOException e) {
                Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
                return false;
            }
            return true;
        }
    }
    
    private static class Loader_v60 implements Loader {

        private static final int version = 60;
    }
}
