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
import dorrito.cm.manager.ConnectionManager.Board;
import java.io.IOException;

import org.jfree.data.Range;

import static dorrito.cm.manager.ConnectionManager.Board.A;
import static dorrito.cm.manager.ConnectionManager.Board.B;
import static dorrito.cm.manager.ConnectionManager.Board.BOTH;

public class NoisefloorMeasurement extends Measurement {

    private static APAxes timeAxis = new APAxes(
            Lang.get(Lang.Str.PN_TIME_XLABEL),
            Lang.get(Lang.Str.PN_TIME_YLABEL),
            ISample.eUnit.s, ISample.eUnit.V,
            ISample.eScale.LIN, ISample.eScale.LIN, null, null);

    protected boolean increaseBWneeded = false;
    protected double DELTAV=0;
    double BEATA= 0;
    double BEATB= 0;


    /**
     * Drives boards A and B into quadrature lock, using the lock helper to pull the tune voltage
     * back into range, and returns true only when the final result has no failed boards. It
     * returns false on a user stop, when the lock needs more bandwidth (increaseBWneeded is then
     * set), or when a false lock is found. If the lock loop times out, BoardResult keeps the board
     * passed in, so the result is false unless that was Board.NONE.
     */
    private boolean Nov19_CW_lockAPPH20G(ConnectionManager.Board board, LockParam param1, LockParam param2,
                                             double Vrel_A, double Vrel_B, boolean skipCheckIncDevice) throws IOException {
        Config config = ConfigManager.getConfig();
        APDevice device = ConnectionHandler.getCurrentDevice();
        boolean isbothA = board.contains(ConnectionManager.Board.B);
        double  VgndA = getGND(0);
        double  VgndB = getGND(1);
        double fc = config.frequency;
        double oldVrel_A=Vrel_A;
        double oldVrel_B=Vrel_B;

        // Vrel is floored at 0.6 V only for the helper voltages. checklock still gets the
        // unclamped oldVrel values saved above.
        if(Vrel_A<0.6)Vrel_A=0.6;
        if(Vrel_B<0.6)Vrel_B=0.6;

        // Default helper offsets are a quarter of Vrel around ground. For example, VgndA 2.5 and
        // Vrel_A 0.6 give VpA 2.65 and VmA 2.35.
        double VpA = VgndA + Vrel_A/4 ;
        double VmA = VgndA - Vrel_A/4 ;
        double VpB = VgndB + Vrel_B/4 ;
        double VmB = VgndB - Vrel_B/4 ;
        double VtMax = device.getReference(ConnectionManager.Board.A).getReferenceTuneMax() - 0.2;
        double VtMin = 0.2 + device.getReference(ConnectionManager.Board.A).getReferenceTuneMin();
        // VtCenter follows DELTAV. It only sets the tune window in low-noise mode.
        double VtCenter = 7.2 + DELTAV;
        double VRange = 2.0;
        final boolean isExternal = device.getReferenceMode(ConnectionManager.Board.A).isExternal();
        int LOWNOISE = (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE)? 1:0;
        double Kvco = config.getAdvMeasConfig().getSens(ConnectionManager.Board.A);
        if(LOWNOISE==1) {
            Log.i("-------------------------------------------------------------------------------------------------------> LN LN!!");
            // In low-noise mode the tune window is 14 V wide around VtCenter. With DELTAV 0 that
            // is 0.2 to 14.2 V.
            VRange  = 14;
            VtMax = VtCenter + VRange/2 ;
            VtMin = VtCenter - VRange/2 ;

            VpA = VgndA + Vrel_A/2;
            VmA = VgndA - Vrel_A/2 ;
            VpB = VgndB + Vrel_B/2;
            VmB = VgndB - Vrel_B/2 ;
        }
        long TimeOut=6000;

        // Carriers below 30 MHz get a 25 s lock budget instead of 6 s.
        if(ConfigManager.getConfig().frequency<30000000)TimeOut=25000;

        long t1 = System.currentTimeMillis();
        long t1A = System.currentTimeMillis();
        long t1B = System.currentTimeMillis();
        Board BoardResult = board;
        Board BoardResultLocked = Board.NONE;
        int iA = 0, iB=0;

        double[] AverageVtune = {0, 0};

        double BeatFA=0;
        double BeatFB=0;

        double VavgA=0;
        double VavgB=0;

        double RA=param1.r1;
        double RB=param2.r1;
        // This replaces the shared static axis on every call and fixes its x range to 0 to 0.032
        // s.
        timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL),
                ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,
                new Range(0.0, 0.032), null);

        MeasurementSettings imin =  new MeasurementSettings();

        // The base acquisition is N 1024 and div 256. Below 30 MHz N becomes 8192. omega below 120
        // multiplies N by 4, omega below 60 also multiplies div by 4, and low-noise mode adds
        // another factor of 4 on div.
        imin.N=(int) Math.pow(2,10);
        imin.div=256;
        imin.ch=2;

        if(ConfigManager.getConfig().frequency<30000000){
            imin.N=(int) Math.pow(2,13);
            imin.div=256;
        }


        if( param1.omega<120)imin.N=imin.N*4;
        if( param1.omega<60)imin.div=imin.div*4;


        if(LOWNOISE==1) {
            imin.div=imin.div*4;
        }


        // Low-noise mode goes back to quarter-Vrel helper offsets, keeps them at least ±0.1 V from
        // ground, and starts with 1 kΩ loop resistors unless omega is below 600.
        if(LOWNOISE==1) {
            TimeOut = 25000;
            VpA = VgndA + Vrel_A / 4;
            VmA = VgndA - Vrel_A / 4;
            VpB = VgndB + Vrel_B / 4;
            VmB = VgndB - Vrel_B / 4;
            RB=1000;
            RA=1000;
            if(VpA-VgndA<0.1) {
                VmA = VgndA - 0.1;
                VpA = VgndA + 0.1;
            }
            if(VpB-VgndB<0.1) {
                 VmB = VgndB - 0.1;
                 VpB = VgndB + 0.1;
            }
            if( param1.omega<600) {
                RA = param1.r1;
                RB = param2.r1;
            }
        }
        int Ncheck1A=0;
        int Ncheck1B=0;

        Log.i("-------------------------------->  3C_CW_lockAPPH20G  ------------------------------------------------------");
        Log.i("Nov19_lockAPPH20G: START VgndA : " + VgndA + " VgndB : " + VgndB + " Vcenter : " + VtCenter + " Vmax : " + VtMax);
        ConnectionHandler.sendCommand(BOTH, SCPI.CMD_MODE.addParameter("QUAD"));
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_C.addParameter(String.format("%d", param1.cN)));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_C.addParameter(String.format("%d", param2.cN)));

        // R1 and R3 both start at the acquisition resistance, and R2 runs at three times its
        // target. The final values are written after the loop.
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RA))));
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(RA))));

        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RB))));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(RB))));

        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(param1.r2*3))));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(param2.r2*3))));


        double[] avgtune = getTune();
        VavgA = avgtune[0];
        VavgB = avgtune[1];
        ConnectionManager.Board LOCKER = checklock(oldVrel_A, oldVrel_B, isbothA, imin, 0.2);
        if(checkStopMeasurement(false)) return false;

        // A board counts as locked only if checklock reports it and its average tune lies strictly
        // inside the tune window.
        boolean LOCKED_A =  LOCKER.contains(ConnectionManager.Board.A) && (VavgA>VtMin &&  VavgA<VtMax);
        boolean LOCKED_B =  LOCKER.contains(ConnectionManager.Board.B) && (VavgB>VtMin && VavgB<VtMax);
        // A board already locked gets its target R1 at once. The others stay in helper mode.
        if(LOCKED_A)ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(param1.r1))));
        if(LOCKED_B)ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(param2.r1))));
        // helper voltages currently applied to A and B
        double VA1 = VpA;
        double VA2 = VpB;
        // The helper pushes from the side opposite the tune. Below half of VtMax the minus voltage
        // is used, otherwise the plus voltage.
        if(VavgA<VtMax/2)VA1 = VmA;
        if(VavgB<VtMax/2)VA2 = VmB;
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", (VA1) )));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", (VA2) )));
        if(!LOCKED_A)ConnectionHandler.sendCommand(A, SCPI.CMD_MODE.addParameter("HELP"));
        if(!LOCKED_B)ConnectionHandler.sendCommand(B, SCPI.CMD_MODE.addParameter("HELP"));

        Log.i("Nov19_lockAPPH20G: START with Vtmin : " + VtMin + " VRange : " + VRange + " /  VtuneMAX="+VtMax+" /  kvco="+ Kvco);

       if(LOCKED_A && LOCKED_B) {
            LOCKER = checklock(oldVrel_A, oldVrel_B, isbothA, imin, 0.2);
            if(checkStopMeasurement(false)) return false;

            LOCKED_A =  LOCKER.contains(ConnectionManager.Board.A) ;
            // With a single board, B is treated as locked so that only A decides.
            LOCKED_B =  (!isbothA)      || LOCKER.contains(ConnectionManager.Board.B);
            int quadtest=0;
            if(LOCKED_A && LOCKED_B){
                Log.i("Nov19_lockAPPH20G START: Verify lock with QUADTEST ");

                boolean quad_LOCK= checkQuadrature(isbothA, imin,0.2) && checkTuneValid();
                if(checkStopMeasurement(false)) return false;
                AverageVtune=getTune();
                VavgA=AverageVtune[0];
                VavgB=AverageVtune[1];
                quadtest=0;


                // All five quadrature checks always run. Only the last result decides whether the
                // start lock is accepted.
                while (quadtest<5) {
                    quad_LOCK= checkQuadrature(isbothA, imin,0.2) && checkTuneValid();
                    if(checkStopMeasurement(false)) return false;
                    sleepMs(50);
                    quadtest++;
                    Log.i(quadtest +" locked = "  + quad_LOCK);
                }
                if(quadtest==5 && !quad_LOCK) {
                    LOCKED_A=false;
                    LOCKED_B=false;
                    ConnectionHandler.sendCommand(BOTH, SCPI.CMD_MODE.addParameter("HELP"));
                    Log.i("Nov19_lockAPPH20G: NO QUAD LOCK AT START. Continue locking");
                }else{
                    Log.i("Nov19_lockAPPH20G: QUAD LOCKED CONFIRMED.");
                }
            }
        }
        long T1 = System.currentTimeMillis();
        // With an external reference any start lock is discarded and both boards go through the
        // helper loop.
        if(isExternal){
            ConnectionHandler.sendCommand(BOTH, SCPI.CMD_MODE.addParameter("HELP"));
            LOCKED_A=false;
            LOCKED_B=false;
        }

        // The loop repeats until A is locked, and also B when both boards are used, or until
        // TimeOut ms have passed since T1.
        while ((!LOCKED_A|| (isbothA && !LOCKED_B)) && System.currentTimeMillis()- T1 < TimeOut) {

            AverageVtune = getTune();
            VavgA = AverageVtune[0];
            VavgB = AverageVtune[1];
            sleepMs(10);
            LOCKER = checklock(oldVrel_A, oldVrel_B, isbothA, imin, 0.2);

            LOCKED_A = LOCKER.contains(ConnectionManager.Board.A);
            LOCKED_B= LOCKER.contains(ConnectionManager.Board.B);

            if(LOCKED_A) {
                Log.i("Nov19_lockAPPH20G: lockedA-->  VtuneA/ VtuneB=%.2f  / %.2f", VavgA, VavgB);

                ConnectionHandler.sendCommand(A, SCPI.CMD_MODE.addParameter("QUAD"));
            }

            if(LOCKED_B) {
                Log.i("Nov19_lockAPPH20G: lockedB-->  VtuneA/ VtuneB=%.2f  / %.2f", VavgA, VavgB);

                ConnectionHandler.sendCommand(B, SCPI.CMD_MODE.addParameter("QUAD"));
            }

            if(LOCKED_A || LOCKED_B) {
                AverageVtune = getTune();
                VavgA = AverageVtune[0];
                VavgB = AverageVtune[1];

                // Below 29.9 MHz the lock checks use 0.8 instead of 0.2 as their last argument.
                if (fc<29900000) {
                    LOCKER = checklock(oldVrel_A, oldVrel_B, isbothA, imin, 0.8);
                } else {
                    LOCKER = checklock(oldVrel_A, oldVrel_B, isbothA, imin, 0.2);
                }
                if(checkStopMeasurement(false)) return false;
                LOCKED_A =  LOCKER.contains(ConnectionManager.Board.A) ;
                LOCKED_B=   LOCKER.contains(ConnectionManager.Board.B) ;
                if (LOCKED_A) Log.i("Nov19_lockAPPH20G:  A now locked  in Quad : Vtune=%.2f", VavgA);
                if (LOCKED_B) Log.i("Nov19_lockAPPH20G:  B now locked  in Quad : Vtune=%.2f", VavgB);
                else Log.i("Nov19_lockAPPH20G:  B NOT locked  in Quad : Vtune=%.2f", VavgB);

                // If the two tune voltages are further apart than VRange, both boards are marked
                // unlocked, even if checklock accepted them.
                if(Math.abs(VavgA-VavgB)>VRange){
                    LOCKED_A=false;
                    LOCKED_B=false;
                    Log.i("Nov19_lockAPPH20G:  tune A/B different : VtuneA/B=%.2f  / %.2f", VavgA, VavgB);
                }

                if(!LOCKED_A)ConnectionHandler.sendCommand(A, SCPI.CMD_MODE.addParameter("HELP"));
                if(!LOCKED_B)ConnectionHandler.sendCommand(B, SCPI.CMD_MODE.addParameter("HELP"));
            }

            // Beat thresholds are multiples of Kvco. Above 3·Kvco, R3 drops to 5 % of RA to speed
            // up the pull. Between 1 and 3·Kvco, R3 is restored and helper mode is used. Below
            // Kvco nothing is changed. BEATA and BEATB are only read here.
            if(BEATA>3*Kvco){
                ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RA*0.05))));
                Log.i("Speed up A-->  VtuneA=%.2f BEATA=%.2f Hz", VavgA,BEATA);
                ConnectionHandler.sendCommand(A, SCPI.CMD_MODE.addParameter("HELP"));
            }else{
                if(BEATA<1.0*Kvco){
                    Log.i("QUAD A-->  VtuneA=%.2f BEATA=%.2f Hz", VavgA,BEATA);
                }else {
                    ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RA))));
                    Log.i("HELPER A-->  VtuneA=%.2f BEATA=%.2f Hz", VavgA,BEATA);
                    ConnectionHandler.sendCommand(A, SCPI.CMD_MODE.addParameter("HELP"));
                }
            }

            if(BEATB>3*Kvco){
                ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RB*0.05))));
                Log.i("Speed up B-->  VtuneB=%.2f BEATB=%.2f Hz", VavgB,BEATB);
                ConnectionHandler.sendCommand(B, SCPI.CMD_MODE.addParameter("HELP"));
            }else{
                if(BEATB<1.0*Kvco){
                    Log.i("B-->  VtuneB=%.2f BEATB=%.2f Hz", VavgB,BEATB);
                    Log.i("QUAD B-->  VtuneB=%.2f BEATB=%.2f Hz", VavgB,BEATB);
                }else {
                    Log.i("HELPER B-->  VtuneB=%.2f BEATB=%.2f Hz", VavgB,BEATB);
                    ConnectionHandler.sendCommand(B, SCPI.CMD_MODE.addParameter("HELP"));
                    ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RB))));
                }
            }

            if(LOCKED_A && LOCKED_B){

                Log.i("Nov19_lockAPPH20G: VERIFY LOCK WITH QUADTEST :  " + imin.toString() + " -> " +  imin.getMeasurementTimeS() + "s");
                // Settle for 300 ms before confirming the lock.
                sleepMs(300);

                int quadtest=0;

                if (fc<29900000
                        || ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS) {
                    LOCKED_A= checkQuadrature(isbothA, imin,0.8);
                } else {
                    LOCKED_A= checkQuadrature(isbothA, imin,0.2);
                }
                if(checkStopMeasurement(false)) return false;

                // Up to five more checks are made. Any failure ends the loop with A unlocked.
                while (quadtest<5 && LOCKED_A) {
                    // The wait scales inversely with loop bandwidth. For example, omega 100 gives
                    // a 15 ms pause.
                    sleepMs((int)( (1500/param1.omega)));
                    quadtest++;
                    if (fc<29900000
                            || ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS) {
                        LOCKED_A= checkQuadrature(isbothA, imin,0.8);
                    } else {
                        LOCKED_A= checkQuadrature(isbothA, imin,0.2);
                    }
                    if(checkStopMeasurement(false)) return false;
                    Log.i("    " + quadtest + " locked = "  + LOCKED_A);
                }

                if(LOCKED_A){
                    Log.i(" QUAD LOCKED CONFIRMED.");
                    // Only a confirmed quadrature lock leaves the loop before the timeout.
                    break; // leave enclosing (outer) loop
                }else{
                    LOCKED_A=false;
                    LOCKED_B=false;
                    ConnectionHandler.sendCommand(BOTH, SCPI.CMD_MODE.addParameter("HELP"));
                    Log.i("ERROR: NO QUAD LOCKED. Continue locking");
                }
            }

            // tune voltage out of range: move the helper voltage and step it back toward ground
            long nowisNow =  System.currentTimeMillis();
            // Above VtMax the helper steps in from the plus side. Each pass moves VpA 10 % closer
            // to ground. For example, VgndA 2.5 and VpA 3.0 give 2.95. If more than 1 s has passed
            // since the last widening, the offset first grows by 20 %, which widens the sweep
            // again.
            if (VavgA>VtMax && (VA1 <VgndA || (nowisNow-t1A>1000) ) ) {
                Log.i("CHECK VOLTAGE RANGES:  tA="+(nowisNow-t1A) + " tB ="+ (nowisNow-t1B));

                if( (nowisNow-t1A>1000) && VA1 > VgndA){
                    t1A=nowisNow;
                    VpA += (VpA-VgndA)/5;
                }
                VA1 = VpA;
                VpA -= (VpA-VgndA)/10;
                Log.i("go DOWN A Vup="+VmA + " Vdown="+VpA + " r3a=" + RA );
               // The helper voltage is sent only while the board is unlocked, but VA1 and the step
               // state are updated either way.
               if(!LOCKED_A)ConnectionHandler.sendCommand(A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f",  VA1 )));
            }

            // This mirrors the plus side for a tune below VtMin, using VmA.
            if (VavgA<VtMin && (VA1 >VgndA || (nowisNow-t1A>1000) )) {
                Log.i("CHECK VOLTAGE RANGES:  tA="+(nowisNow-t1A) + " tB ="+ (nowisNow-t1B));
                if((nowisNow-t1A>1000) && VA1 < VgndA) {
                    t1A=nowisNow;
                    VmA -=  (VgndA-VmA)/5;
                }
                VA1 = VmA;
                VmA += (VgndA-VmA)/10;
                Log.i("go UP A Vup="+VmA + " Vdown="+VpA + " r3a=" + RA );
               if(!LOCKED_A) ConnectionHandler.sendCommand(A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f",  VA1 )));
            }

            // Board B uses the same stepping, with its own timer t1B.
            if (VavgB>VtMax && (VA2 <VgndB  || (nowisNow-t1B>1000 ) )) {
                Log.i("CHECK VOLTAGE RANGES:  tA="+(nowisNow-t1A) + " tB ="+ (nowisNow-t1B));

                if( (nowisNow-t1B>1000) && VA2 > VgndB){
                    t1B=nowisNow;
                    VpB += (VpB-VgndB)/5;
                }
                VA2 = VpB;
                VpB -= (VpB-VgndB)/10;
                Log.i("go DOWN B Vup="+VmB + " Vdown="+VpB + " r3b=" + RB );
                 if(!LOCKED_B)ConnectionHandler.sendCommand(B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", VA2 )));

            }
            if ((VavgB < VtMin &&  (VA2 >VgndB  || (nowisNow-t1B>1000) ))){
                Log.i("CHECK VOLTAGE RANGES:  tA="+(nowisNow-t1A) + " tB ="+ (nowisNow-t1B));

                if((nowisNow-t1B>1000) && VA2 < VgndB){
                    t1B=nowisNow;
                    VmB -= (VgndB-VmB)/5;
                }

                VA2 = VmB;
                VmB +=(VgndB-VmB)/10;
                Log.i("go UP B Vup="+VmB + " Vdown="+VpB + " r3b=" + RB );
               if(!LOCKED_B) ConnectionHandler.sendCommand(B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f",  VA2 )));

            }
            if(checkStopMeasurement(false)) return false;
        }

        // The false-lock and bandwidth checks run only if the loop finished before the timeout.
        if (System.currentTimeMillis() - T1 < TimeOut) {

            Log.i( (System.currentTimeMillis()-t1) + " LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");
            BoardResult = Board.NONE;

            AverageVtune = getTune();
            VavgA = AverageVtune[0];
            VavgB = AverageVtune[1];
            // With both boards in use, tune voltages more than 20 % of VtMax apart are treated as
            // a false lock, and BOTH is reported as failed.
            boolean wrongLOCK = isbothA && (Math.abs(VavgA-VavgB)> 0.20*VtMax);
            if (wrongLOCK) {
                LOCKED_A=VavgA>VtMin &&  VavgA<VtMax;
                LOCKED_B=VavgB>VtMin &&  VavgB<VtMax;
                Log.i( "ERROR: FALSE LOCK DETECTED  tuneA=" + VavgA + " tuneB=" + VavgB );
                BoardResult = BOTH;
            }

           boolean EXB=  device.getReferenceMode(ConnectionManager.Board.A).isExternal();
            if (EXB) {
                // With an external reference, quadrature is polled every 300 ms for 1000·waitTime
                // ms so the loop can settle.
                double waitTime = CurrentStatus.minimal.getMeasurementTimeS();
                long waittime_t1 = System.currentTimeMillis();
                Log.i( "wait to stabilize for " + 2.0*waitTime + " secs");
                while (System.currentTimeMillis() - waittime_t1 < 1000.0*waitTime) {
                    checkQuadrature(isbothA, imin,0.2);
                    sleepMs(300);
                }
            }

            // The bandwidth check runs only above 9.9 MHz and when skipCheckIncDevice is false.
            // Returning here skips the restore steps below.
            if((fc> 9900000) && !skipCheckIncDevice &&  checkBWincreaseNeeded(imin)) {
                Log.i( " LOCK is not stable. Increase BW");
                increaseBWneeded = true;
                return false;
            }
        }

        // Final loop values are R2 at its target and R3 at r1, and the helper is parked at ground
        // on both boards.
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(param1.r2))));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(param2.r2))));
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(param1.r1))));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(param2.r1))));

        ConnectionHandler.sendCommand(A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", VgndA)));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", VgndB)));
        Log.i( " QUADLOCK true / failed Boards = " + BoardResult);
        return (BoardResult == Board.NONE);
    }
    /**
     * Class for additional status information
     */
    public static class CurrentStatus {

        public static boolean validF = false;
        public static boolean validP = false;
        public static boolean validA = false;
        public static double freq = 0.0;
        public static double power = 0.0;

        /** Minimal measurement config */
        public static MeasurementSettings minimal = new MeasurementSettings();
        public static double attvalue;
        public static boolean internal=true;
        public static boolean locked=false;
        public static int Nr=0;
    }

}
