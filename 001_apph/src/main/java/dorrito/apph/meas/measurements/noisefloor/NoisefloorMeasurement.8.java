package dorrito.apph.meas.measurements.noisefloor;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.cm.device.APDevice;
import dorrito.cm.manager.ConnectionManager;
import java.io.IOException;

import org.jfree.data.Range;

public class NoisefloorMeasurement extends Measurement {

    /**
     * Holds the current measurement status.
     */
    public static class CurrentStatus {
        public static boolean validF;
        public static boolean validP;
        public static boolean validA;
        public static double freq;
        public static double power;
        public static MeasurementSettings minimal = new MeasurementSettings();
        public static double attvalue;
        public static boolean internal = true;
        public static boolean locked = false;
        public static int Nr = 0;
    }


    private static APAxes timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,null,null);
    protected boolean increaseBWneeded = false;
    protected double DELTAV = 0.0;    

    private boolean Analog3C_CW_lockAPPH20G(ConnectionManager.Board board, LockParam lpA, LockParam lpB, double v_rangeA, double v_rangeB,boolean bWIncTried ) throws IOException {
        Config cfg = ConfigManager.getConfig();
        APDevice device = ConnectionHandler.getCurrentDevice();
        boolean isQuad = board.contains(ConnectionManager.Board.B);

        double vGND_A= getGND(0), vGND_B=getGND(1);

        double fc = cfg.frequency;
        double orig_rangeA= v_rangeA, orig_rangeB=v_rangeB;

        // range at least 0.6
        if(v_rangeA<0.6) v_rangeA=0.6;
        if(v_rangeB<0.6) v_rangeB=0.6;
        // Helper voltages start a quarter of the range above and below each board's ground level,
        // for example 0.6 / 4 gives plus or minus 0.15 V.
        double vup_A   = vGND_A+(v_rangeA/4.0d);
        double vdwn_A  = vGND_A-(v_rangeA/4.0d) ;

        double vup_B   = vGND_B+(v_rangeB/4.0d);
        double vdwn_B  = vGND_B-(v_rangeB/4.0d) ;

        // Tune limits are taken from board A's reference only and narrowed by 0.2 V on each side
        // to stay clear of the rails.
        double vtuneMAX=  device.getReference(ConnectionManager.Board.A).getReferenceTuneMax()-.2d; 
        double vtuneMIN = .2d+ device.getReference(ConnectionManager.Board.A).getReferenceTuneMin();

        double vtuneCENT = 7.2d +DELTAV  ;
        double vRange = 2.0;

        boolean isExternal = device.getReferenceMode(ConnectionManager.Board.A).isExternal();
        boolean isLNoise = ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A)==APDevice.ReferenceMode.INTERNAL_LOWNOISE;
        if(isLNoise) {
            Log.i("-------------------------------------------------------------------------------------------------------> LN LN!!");
            vRange = 3.0;
            vtuneMIN = 0.5;
              // Above 100 kHz, and again above 8 GHz, the tune window is centred on vtuneCENT with
              // width vRange; with DELTAV at zero that is 7.2 minus 7 to 7.2 plus 7, i.e. 0.2 to
              // 14.2.
              if (cfg.frequency>100*1000.0) {
                vRange = 14.0;
                vtuneMIN = (vtuneCENT-vRange/2.0f);
                vtuneMAX = (vtuneCENT+vRange/2.0f);
            }

            //  F>8GHz Einschränken  schwer lock
            if (cfg.frequency>8.0E9) {
                vRange = 14.0;
                vtuneMIN = (vtuneCENT-vRange/2.0f);
                vtuneMAX = (vtuneCENT+vRange/2.0f);
            }

            // These half-range helper offsets are overwritten again by the low-noise block further
            // down, which goes back to quarter range.
            vup_A   = vGND_A+(v_rangeA/2.0d);
            vdwn_A  = vGND_A-(v_rangeA/2.0d) ;

            vup_B   = vGND_B+(v_rangeB/2.0d);
            vdwn_B  = vGND_B-(v_rangeB/2.0d) ;

        }
        if (isExternal) {
            Log.i("-------------------------------------------------------------------------------------------------------> EXT!!");
        }
        // Both branches give 15, so every vRange set in the low-noise block above is replaced
        // here; only the vtuneMIN and vtuneMAX values from that block survive.
        vRange = (isExternal?15:15);
        long  TIMEOUTms = 6000;
        // Below 30 MHz the timeout is raised from 6 s to 25 s, as in the low-noise case further
        // down.
        if (ConfigManager.getConfig().frequency < 30E6) { // f <30 Mhz harter Timeout
            TIMEOUTms = 25000;
        }

        long startms = System.currentTimeMillis();
        long vA_change=System.currentTimeMillis(),vB_change=System.currentTimeMillis();
        ConnectionManager.Board failedBoards = board;

        ConnectionManager.Board lockedBoard = ConnectionManager.Board.NONE;



        timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL),Lang.get(Lang.Str.PN_TIME_YLABEL),ISample.eUnit.s  ,ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,new Range(0 , 0.032),null);
        MeasurementSettings M = new MeasurementSettings();
        // The lock check averages 2^10 samples by default, 2^13 below 30 MHz; a loop omega below
        // 120 multiplies N by 4, below 60 multiplies div by 4, and low-noise mode multiplies div
        // by 4 again.
        M.N = (int) (Math.pow(2, 10));
        M.div = 256;
        M.ch = 2;


        if (ConfigManager.getConfig().frequency < 30E6) {
            M.N = (int) (Math.pow(2, 13));
            M.div = 256;
        }


        if (lpA.omega < 120) M.N *=4;
        if (lpA.omega < 60 )   M.div *=4;
        if (isLNoise) {
            M.div *=4;
        }

        double LOCKR3A=1.0E3,LOCKR3B=1.0E3;
        double LOCKR1A=lpA.r1,LOCKR1B=lpB.r1;

        if(isLNoise) {
            TIMEOUTms = 25000;
            vup_A   = vGND_A+(v_rangeA/4.0d);
            vdwn_A  = vGND_A-(v_rangeA/4.0d) ;

            vup_B   = vGND_B+(v_rangeB/4.0d);
            vdwn_B  = vGND_B-(v_rangeB/4.0d) ;

            LOCKR3A = 1000;
            LOCKR3B = 1000;

            // In low-noise mode the helper offset never goes below 0.1 V either side of ground.
            if (vup_A-vGND_A<0.1) {vdwn_A   = vGND_A-(0.1d);vup_A  = vGND_A+(0.1d);}
            if (vup_B-vGND_B<0.1) {vdwn_B   = vGND_B-(0.1d);vup_B  = vGND_B+(0.1d);}
            // For slow loops in low-noise mode, omega below 600, R3 takes each board's own R1
            // value instead of 1 kOhm.
            if(lpA.omega<600) {
                LOCKR3A = lpA.r1;
                LOCKR3B = lpB.r1;
            }
        }


        boolean locked=false;
        int cp=0;
        int quadT=0;
        double  bw = 0.0f;
        double vt_A=0.0,vt_B=0.0;


        Log.i("-------------------------------->  3C_CW_lockAPPH20G  ------------------------------------------------------");
        Log.i("3C_lockAPPH20G: START VgndA : " + vGND_A + " VgndB : " + vGND_B + " Vcenter : " + vtuneCENT + " Vmax : "  + vtuneMAX);
        ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH , SCPI.CMD_MODE.addParameter("QUAD"));
        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_C.addParameter(String.format("%d", lpA.cN)));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_C.addParameter(String.format("%d", lpB.cN)));

        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
        // R1 is first set to the R3 value, marked increased; lpA.r1 and lpB.r1 are only written
        // once a board is seen locked.
        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A)))); //erhöht

        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));

        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r2))));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r2))));

        double BW = lpA.omega/6.3;
        double tune[]=getTune();
        double vtA=tune[0],vtB=tune[1];

        ConnectionManager.Board lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.2d);

        if (checkStopMeasurement(false)) return false;
        // A board counts as locked only when checklock reports it and its tune voltage lies
        // strictly inside the narrowed tune window.
        boolean lockA = lockval.contains(ConnectionManager.Board.A)  && vtA > vtuneMIN && vtA < vtuneMAX;
        boolean lockB = lockval.contains(ConnectionManager.Board.B)  && vtB > vtuneMIN && vtB < vtuneMAX;

        if (lockA) ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r1))));
        if (lockB) ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r1))));

        double vA=vup_A;// VOLTAGE
        double vB=vup_B;// VOLTAGE

        // The helper starts on the side opposite the current tune voltage: below half of vtuneMAX
        // it uses the lower offset.
        if(vtA<vtuneMAX/2.0d) vA=vdwn_A;
        if(vtB<vtuneMAX/2.0d) vB=vdwn_B;

        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter( String.format("%.2f",vA)));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter( String.format("%.2f",vB)));

        if (!lockA) {
            ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("HELP"));
            ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
            ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A)))); //erhöht
        }

        if (!lockB) {
            ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP")); //HELP
            ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
            ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
        }

        Log.i("CW_lockAPPH20G: START with Vtmin : " + vtuneMIN + " VRange : " + vRange + " /  VtuneMAX=" +vtuneMAX );

        // first lock attempt
        if(lockA && lockB) {
            lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.2d);
            if (checkStopMeasurement(false)) return false;
            lockA = lockval.contains(ConnectionManager.Board.A);
            // Without quad mode board B is not needed, so lockB is taken as true.
            lockB = !isQuad || lockval.contains(ConnectionManager.Board.B);

            //************* QUADTEST **********************************
            if(lockA && lockB)  {
                Log.i("CW_lockAPPH20G START: Verify lock with QUADTEST "); quadT=0;
                locked=  (checkQuadrature(isQuad,M,0.2d) && checkTuneValid());
                if (checkStopMeasurement(false)) return false;


                tune=getTune();
                vt_A=tune[0];
                vt_B=tune[1];

                // The start check runs all five quadrature passes and keeps only the last result.
                while(quadT<5) { // TEST
                    locked=  (checkQuadrature(isQuad,M,0.2d) && checkTuneValid());
                    if (checkStopMeasurement(false)) return false;
                    sleepMs(50);
                    quadT++;
                    Log.i(quadT+" locked = " + locked );

                }
                if (quadT==5 && !locked) {  // false lock -> release wrong lock
                    lockA= false;
                    lockB = false;
                    ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
                    Log.i("CW_lockAPPH20G: NO QUAD LOCK AT START. Continue locking");
                } else {
                    Log.i("CW_lockAPPH20G: QUAD LOCKED CONFIRMED.");
                }
            }
        }

        long start=System.currentTimeMillis();
        // With an external reference any start lock is dropped and both boards go back to HELP
        // mode, so the main loop always runs.
        if(isExternal) { // external Reference
            ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
            lockA= false;
            lockB = false;
        }
        //******************************************** MAIN LOOP LOCKING ****************************************************
        while ((!lockA || (isQuad && !lockB)) && (System.currentTimeMillis()-start<TIMEOUTms) ){
            //******************** check VOLTAGES*********************
            tune=getTune();
            vt_A=tune[0];
            vt_B=tune[1];
            sleepMs(10);
            double deltaA=Math.abs(vtuneCENT-vt_A)  ,  deltaB=Math.abs(vtuneCENT-vt_B)  ;
            // Near the tune centre R3 keeps its full value; further away it drops to a tenth,
            // marked DEC P3.
            if (deltaA < vRange) {
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
            } else {
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A*0.1)))); //DEC P3
            }

            // Board B resistor choice is driven by deltaA, not deltaB, so both boards switch R3
            // together based on board A's tune distance.
            if (deltaA < vRange) {
                ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
            } else {
                ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B*0.1)))); //DEC P3
            }

            if (deltaA < vRange || deltaB < vRange) {
                // Below 29.9 MHz the lock check uses the 0.8 argument instead of 0.2.
                if (fc <29.9E6) {
                    lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.8d);
                } else {
                    lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.2d);
                }
                if (checkStopMeasurement(false)) return false;
                lockA = lockval.contains(ConnectionManager.Board.A) && vt_A > vtuneMIN && vt_A < vtuneMAX;
                lockB = lockval.contains(ConnectionManager.Board.B) && vt_B > vtuneMIN && vt_B < vtuneMAX;
            }
            if (lockA) {
                Log.i("CW_lockAPPH20G: lockedA-->  VtuneA/ VtuneB=%.2f  / %.2f",vt_A,vt_B);
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("QUAD"));
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r1))));
            }

            if (lockB) {
                Log.i("CW_lockAPPH20G: lockedB-->  VtuneA/ VtuneB=%.2f  / %.2f",vt_A,vt_B);
                ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("QUAD"));
                ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r1))));
            }



            if (lockA || lockB) {  // CHECK locked

                // CHECK LOCK FREQ
                tune=getTune();
                vt_A=tune[0];
                vt_B=tune[1];
                if (fc <29.9E6) {
                    lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.8d);
                } else {
                    lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.2d);
                }
                if (checkStopMeasurement(false)) return false;

                if (lockA) lockA = lockval.contains(ConnectionManager.Board.A) && vt_A > vtuneMIN && vt_A < vtuneMAX;
                if (lockB) lockB = lockval.contains(ConnectionManager.Board.B) && vt_B > vtuneMIN && vt_B < vtuneMAX;

                if (lockA) Log.i("CW_lockAPPH20G:  A now locked  in Quad : Vtune=%.2f", vt_A);
                if (lockB) Log.i("CW_lockAPPH20G:  B now locked  in Quad : Vtune=%.2f", vt_B);
                else Log.i("CW_lockAPPH20G:  B NOT locked  in Quad : Vtune=%.2f", vt_B);



                // The cross-check resets both boards when their tune voltages differ by more than
                // vRange, which is fixed at 15 at this point whatever the reference mode.
                if (Math.abs(vt_A-vt_B) > vRange) { // Cross-Check tune
                    lockA = false;
                    lockB = false;
                    Log.i("CW_lockAPPH20G:  tune A/B different : VtuneA/B=%.2f  / %.2f",vt_A,vt_B);
                }

                if (!lockA) {
                    ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("HELP"));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A)))); //erhöht
                }

                if (!lockB) {
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP")); //HELP
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B)))); //reset R1
                }
            }





            //************* QUADTEST **********************************
            if (lockA && lockB){
                Log.i("CW_lockAPPH20G: VERIFY LOCK WITH QUADTEST :  " + M.toString() + " -> " +M.getMeasurementTimeS()+"s");
                sleepMs(300);
                quadT=0;

                // The looser 0.8 quadrature check also applies with the high-sensitivity internal
                // reference.
                if (fc < 29.9E6||ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS ) {
                    locked=  checkQuadrature(isQuad,M,0.8d);
                } else {
                    locked=  checkQuadrature(isQuad,M,0.2d);
                }
                if (checkStopMeasurement(false)) return false;

                while(quadT<5 && locked) { // TEST

                    // The pause between quadrature passes scales inversely with loop omega, for
                    // example 1500 / 300 gives 5 ms.
                    sleepMs((int)(1500 / lpA.omega));

                    quadT++;
                    if (fc < 29.9E6||ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS) {
                        locked=  checkQuadrature(isQuad,M,0.8d);
                    } else {
                        locked=  checkQuadrature(isQuad,M,0.2d);
                    }

                    if (checkStopMeasurement(false)) return false;

                    Log.i("    " +quadT+" locked = " + locked);
                }
                if (locked) {
                    Log.i(" QUAD LOCKED CONFIRMED.");
                    break;
                } else {
                    lockA= false;
                    lockB = false;
                    ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A)))); //erhöht
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));

                    Log.i("ERROR: NO QUAD LOCKED. Continue locking");
                }
            }
            //**********************************************************************

            //======================================= CHECK VOLTAGE   ===========================================================

            long actms= System.currentTimeMillis(); //timestamps

            if(vt_A>vtuneMAX) {
                if(vA<vGND_A||(actms-vA_change>1000)) {
                    Log.i("CHECK VOLTAGE RANGES: "+ " tA="+(actms-vA_change)+" tB ="+(actms-vB_change));
                    // After more than a second without change on A while the helper sits above
                    // ground, the upper helper offset grows by a fifth; each step then shrinks it
                    // by a tenth, so the helper voltage walks back toward ground unless the timer
                    // widens it again.
                    if((actms-vA_change>1000) && vA>vGND_A){vA_change=actms;vup_A+=(vup_A-vGND_A)/5;}
                    vA=vup_A;vup_A-=(vup_A-vGND_A)/10;
                    Log.i("go DOWN A Vup=" + vdwn_A  +    " Vdown=" +  vup_A + " r3a=" + LOCKR3A   );
                    if (!lockA)      ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f",vA)));
                }
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
            }

            if(vt_A<vtuneMIN)      {
                if(vA>vGND_A||(actms-vA_change>1000)) {
                    Log.i("CHECK VOLTAGE RANGES: "+ " tA="+(actms-vA_change)+" tB ="+(actms-vB_change));
                    // Mirror of the upper case for the lower helper offset of A: widened by a
                    // fifth at most once per second, then narrowed by a tenth on each pass.
                    if((actms-vA_change>1000) && vA<vGND_A){vA_change=actms;vdwn_A-=(vGND_A-vdwn_A)/5;}
                    vA=vdwn_A;vdwn_A+=(vGND_A-vdwn_A)/10;
                    Log.i("go UP A Vup=" + vdwn_A  +    " Vdown=" +  vup_A + " r3a=" + LOCKR3A   );
                    if (!lockA)  ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f",vA)));
                }
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
            }

            if(vt_B>vtuneMAX) {
                if(vB<vGND_B||(actms-vB_change>1000)) {
                    Log.i("CHECK VOLTAGE RANGES: "+ " tA="+(actms-vA_change)+" tB ="+(actms-vB_change));
                    // Board B uses its own change timer, so A and B widen their helper ranges
                    // independently.
                    if ((actms - vB_change > 1000) && vB > vGND_B) {
                        vB_change = actms;
                        vup_B += (vup_B - vGND_B) / 5;
                    }
                    vB = vup_B;
                    vup_B -= (vup_B - vGND_B) / 10;
                    Log.i("go DOWN B Vup=" + vdwn_B + " Vdown=" + vup_B + " r3b=" + LOCKR3B);
                    if (!lockB)
                        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vB)));
                }
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
            }
            if(vt_B<vtuneMIN)      {
                if(vB>vGND_B||(actms-vB_change>1000)) {
                    Log.i("CHECK VOLTAGE RANGES: "+ " tA="+(actms-vA_change)+" tB ="+(actms-vB_change));
                    if((actms-vB_change>1000) && vB<vGND_B){vB_change=actms;vdwn_B-=(vGND_B-vdwn_B)/5;}
                    vB=vdwn_B;vdwn_B+=(vGND_B-vdwn_B)/10;
                    Log.i("go UP B Vup=" + vdwn_B  +    " Vdown=" +  vup_B + " r3b=" + LOCKR3B  );
                    if (!lockB)    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vB)));
                }
                ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
            }
            if (checkStopMeasurement(false)) return false;
        }

        // Reaching here before the timeout means the main loop left through the locked condition
        // or the confirmed quadrature break; on timeout failedBoards keeps its initial value, the
        // requested board set, so the method returns false.
        if(System.currentTimeMillis()-start< TIMEOUTms){
            Log.i (System.currentTimeMillis()-startms+" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");
            failedBoards = ConnectionManager.Board.NONE;
            tune=getTune();
            vt_A=tune[0];
            vt_B=tune[1];
            // After lock, tune voltages of A and B that differ by more than a fifth of vtuneMAX
            // count as a false lock, for example 2.4 V apart when vtuneMAX is 12.
            if(isQuad && (Math.abs(vt_A-vt_B)>(0.20d*vtuneMAX))) {
                lockA =  vt_A>vtuneMIN  && vt_A<vtuneMAX ;// Tune ok
                lockB =  vt_B>vtuneMIN  && vt_B<vtuneMAX ;// Tune ok
                Log.i("ERROR: FALSE LOCK DETECTED  tuneA=" + vt_A + " tuneB=" + vt_B);
                failedBoards = ConnectionManager.Board.BOTH;
            }

            boolean extRef = device.getReferenceMode(ConnectionManager.Board.A).isExternal();
            if(extRef) {
                double timeMS = CurrentStatus.minimal.getMeasurementTimeS();
                long tstart=System.currentTimeMillis();
                Log.i("wait to stabilize for " + 2.0 * timeMS + " secs");
                // The loop runs for the measurement time of CurrentStatus.minimal, while the log
                // line reports twice that value; quadrature is polled every 300 ms to keep the
                // boards busy during the wait.
                while (System.currentTimeMillis()-tstart < 1000.0*timeMS) {
                    checkQuadrature(isQuad,M,0.2d);
                    sleepMs(300);
                }
            }
            // The bandwidth increase is requested at most once per caller attempt: when bWIncTried
            // is set the check is skipped, and when it fires the method returns false with
            // increaseBWneeded set so the caller can retry.
            if (fc > 9.9E6 && !bWIncTried && checkBWincreaseNeeded(M)) {
                Log.i(" LOCK is not stable. Increase BW");
                increaseBWneeded = true;
                return false;
            }
        }

        // On exit both boards get R3 equal to their R1, and the helpers go back to ground, whether
        // locking succeeded or not.
        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter( String.format("%.0f",LockParam.roundResistance(lpA.r1))));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter( String.format("%.0f",LockParam.roundResistance(lpB.r1))));
        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter( String.format("%.2f",vGND_A)));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter( String.format("%.2f",vGND_B)));

        Log.i(" QUADLOCK true / failed Boards = " + failedBoards);
        // Returns true only when no board is left failed; the false-lock check on a quad setup is
        // the one path that sets it back to BOTH, after the timeout was not reached.
        return failedBoards == ConnectionManager.Board.NONE;
    }

}
