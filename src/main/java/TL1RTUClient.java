/*
 * Drives a text command protocol with a measurement module over an OTDRIO link from a worker
 * thread, and feeds the replies into the shared OTDRModuleParameters, the current SorFile and the
 * Swing views. Callers append commands to a copy-on-write array queue, each stamped with the next
 * correlation tag. run() sends the head entry, reads bytes up to the terminating ';', classifies
 * and parses the reply, hands it to processResponse and only then drops the entry. processResponse
 * may queue follow-up commands, which chains the start-up parameter read, the nearest-value
 * snapping and the repeated measurement step and fetch cycle. connect() sets the flags and starts
 * the thread; disconnect() ends the loop, after which run() closes the link and hides the dialogs.
 */
import java.awt.Cursor;
import java.io.ByteArrayOutputStream;
import java.awt.Toolkit;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.JOptionPane;

public class TL1RTUClient extends Thread {
    /**
     * Upper bound of the correlation counter; queueCommand resets ctagIndex to 0 once it passes
     * this value, so tags stay within six digits.
     */
    private final int MAX_CTAG_VALUE = 999999;
    
    /**
     * One pending command: the blocks given to queueCommand plus the assembled text that run()
     * sends. needToSetOnGet asks processResponse to pick the nearest supported value from a list
     * reply and queue the matching SET command.
     */
    private class CommandQueueElement {
        /**
         * Holds the full line built by refreshCommand when the entry is queued; it is not rebuilt,
         * so a later change of SID does not reach entries already waiting.
         */
        String command = null;
        String commandBlock = null;
        String routingBlock = null;
        String accessBlock = null;
        String correlationBlock = null;
        String dataModeBlocks = null;
        boolean needToSetOnGet = false;

        public CommandQueueElement() {}
    }
    /**
     * Common actions for constructors
     */
    private void  commonConstructorActions() {
        // Starting with an empty array rather than null lets nCommands and the worker read the
        // queue length at once; connected stays false until connect().
        connected = false;
        commandQueue = new CommandQueueElement[0];        
    }
    
    /**
     * Without a link, run() finds none and ends at once unless setIO supplies one before the
     * thread starts.
     */
    public TL1RTUClient(MainClass mClass) {
        mainClass = mClass;
        commonConstructorActions();
    }

    public TL1RTUClient(MainClass mClass, OTDRIO oIO) {
        mainClass = mClass;
        otdrIO = oIO;
        commonConstructorActions();
    }
    
   
    /**
     * Closes the link currently held, if any, before taking the new one; run() connects whichever
     * link is held when it starts.
     */
    public void setIO(OTDRIO oIO) {
        if (otdrIO != null)
            otdrIO.disconnect();
        otdrIO = null;
        otdrIO = oIO;
    }
    
    public OTDRIO getIO() {
        return otdrIO;
    }
    
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Joins the five blocks with colons and ends with ';'. For example ACT-USER, an empty SID,
     * RTUAdmin, ctag000000 and unchanged give ACT-USER::RTUAdmin:ctag000000:unchanged;.
     */
    private void refreshCommand(CommandQueueElement element) {
        element.command = "" + element.commandBlock + ":" +
                                            element.routingBlock + ":" +
                                            element.accessBlock + ":" +
                                            element.correlationBlock + ":" +
                                            element.dataModeBlocks+ ";";
    }



    /**
     * Rebuilds the queue without the entry of the given name and publishes the new array in one
     * assignment, so the worker and nCommands see either the old or the new queue. run() calls it
     * with the head's name after handling a reply, which removes the head itself.
     */
    private synchronized void removeCommandFromQueue(String commandBlock) {
        
        CommandQueueElement[] tmpQueue = commandQueue.clone();
        int nRemovingCommands = 0;
        int i, j;
        
        for(i = 0; i < tmpQueue.length; i++) {
            // Names are compared by reference. Only the first queued entry with this name is
            // dropped, so a later command of the same name is still sent.
            if (commandBlock == tmpQueue[i].commandBlock) {
                nRemovingCommands++;
                break;
            }
        }
        
        // Length shrinks by one only when a match was found; with no match the copy below keeps
        // every entry.
        CommandQueueElement[] newQueue = new CommandQueueElement[tmpQueue.length - nRemovingCommands];
        
        
        for(i = 0, j= 0; i < tmpQueue.length; i++) {
            
            // j lags behind i once the one entry has been skipped
            if (commandBlock != tmpQueue[i].commandBlock || j != i) {
                newQueue[j] = tmpQueue[i];
                j++;
            } 
        }
        commandQueue = newQueue;
       
    }


    /**
     * Queues a command with no nearest-value follow-up.
     */
    private void queueCommand(String commandBlock, String routingBlock,
                              String accessBlock, String dataModeBlocks) {
        queueCommand(commandBlock, routingBlock, accessBlock, dataModeBlocks, false);
    }
    
    /**
     * Appends one entry by copying into an array one longer. Being synchronized with
     * removeCommandFromQueue keeps a worker removal and a caller append from losing each other's
     * change, and makes ctagIndex advance exactly once per command.
     */
    private synchronized void queueCommand(String commandBlock, String routingBlock,
                              String accessBlock, String dataModeBlocks,
                              boolean needToSetOnGet) {
        
        CommandQueueElement[] tmpQueue = new CommandQueueElement[commandQueue.length + 1];
        int commandIndex = 0;
        for(commandIndex = 0; commandIndex < commandQueue.length; commandIndex++) {
            tmpQueue[commandIndex] = commandQueue[commandIndex];
        }
        
        tmpQueue[commandIndex] = new CommandQueueElement();
        tmpQueue[commandIndex].commandBlock = commandBlock;
        tmpQueue[commandIndex].routingBlock = routingBlock;
        tmpQueue[commandIndex].accessBlock = accessBlock;
        // Zero-padded to six digits: ctagIndex 42 gives ctag000042. After ctag999999 the counter
        // becomes 1000000, fails the check below and restarts at 0.
        tmpQueue[commandIndex].correlationBlock = String.format("ctag%06d", ctagIndex);
        ctagIndex++;
        if (ctagIndex > MAX_CTAG_VALUE)
            ctagIndex = 0;
        tmpQueue[commandIndex].dataModeBlocks = dataModeBlocks;
        tmpQueue[commandIndex].needToSetOnGet = needToSetOnGet;
        refreshCommand(tmpQueue[commandIndex]);
        // Published only when complete, so the worker never sends a half-built entry.
        commandQueue = tmpQueue;
    }
    
    /**
     * Returns a new array one byte longer holding the old bytes followed by b; the caller must
     * keep the return value, since the array passed in is left unchanged.
     */
    private byte[] queueByte(byte[] buffer, byte b) {

        byte[] tmpBuffer = buffer.clone();
        buffer = null;
        buffer = new byte[tmpBuffer.length + 1];
        int i = 0;
        for(i = 0; i < tmpBuffer.length; i++) 
            buffer[i] = tmpBuffer[i];
        buffer[tmpBuffer.length] = b;
        return buffer;
    }
    
    
    
    

    /**
     * Reply-type markers searched for by findParam; run() and processResponse compare responseType
     * against these fields by reference, which works because findParam assigns these same objects.
     */
    private final String okMessage = "OK";
    private final String okLastMessage = "OK_LAST";
    private final String trapMessage = "TRAP";
    private final String deniedMessage = "DENIED";
    private final String errorResponseType = "ER_RESPONSE_TYPE";
    /**
     * Type of the last reply, set by findParam on the worker thread and read straight after by
     * run() and processResponse; empty when no marker was found.
     */
    private String responseType;
    /**
     * Upper limit in milliseconds for waitForCompleteCommands.
     */
    static final long WAIT_TIMEOUT = 3000;  //ms
 
    /**
     * Classifies a reply and returns its payload. Markers are tested in the order DENIED, TRAP,
     * OK_LAST, OK, and OK_LAST must come before OK because OK occurs inside it. The search runs on
     * an upper-cased copy, but the payload bounds are taken in the reply as received, so their
     * case must match exactly.
     */
    private String findParam (String response) {
        String ret;

        String tmpS = response.toUpperCase();
        if (-1 != tmpS.indexOf(deniedMessage))
            responseType = deniedMessage;
        else if (-1 != tmpS.indexOf(trapMessage))
            responseType = trapMessage;
        else if (-1 != tmpS.indexOf(okLastMessage))
            responseType = okLastMessage;
        else if (-1 != tmpS.indexOf(okMessage))
            responseType = okMessage;
        else
            responseType = "";
        
        if (responseType.length() == 0) {
            ret = errorResponseType;
        }
        else {
            // The payload runs from after the last type marker followed by CRLF and three spaces
            // to just before the first CRLF plus ';'. For ...OK\r\n   1310\r\n; the result is
            // 1310; a multi-line list stays one string for getParamList to split.
            String sBefore = responseType + "\r\n   ";
            String sAfter = "\r\n;";
            int iBegin = response.lastIndexOf(sBefore) + sBefore.length();
            int iEnd = response.indexOf(sAfter) - 1;
            
            // Indexes found in the String are used as byte offsets into its encoded bytes, which
            // agree while every character of the reply encodes to one byte.
            ret = new String(response.getBytes(), iBegin, iEnd - iBegin + 1);
        } 
        return ret;
    }
    
    /**
     * Splits a multi-line payload at each CRLF plus three spaces and removes any CRLF left inside
     * an item, so 1310\r\n   1550 gives 1310 and 1550.
     */
    private String[] getParamList(String prms) {
        String[] paramList = prms.split("\r\n   ");
        for(int i = 0; i < paramList.length; i++) 
            paramList[i] = paramList[i].replace("\r\n", "");
        return paramList;
    }
    
    
    private void printParamList(String cap, String[] pL) {
    }
   
    
    
    
    private MainClass mainClass;
    
    /**
     * Applies one reply to the shared parameters or to the measurement flow, keyed by command
     * name. Names are matched by reference, which works for the literals this class queues.
     * Follow-up commands queued here are appended at the tail and so run after everything already
     * waiting.
     */
    private void processResponse(final String commandBlock, final String param, boolean needToSetOnGet) {
        OTDRModuleParameters otdrModuleParameters = mainClass.getOTDRModuleParameters();
        
        if ("GET-SOFT-NAME" == commandBlock) {
            otdrModuleParameters.softName = param;
            
        } else if ("GET-MEAS-PLS-WL" == commandBlock) {
            otdrModuleParameters.wLList = getParamList(param);
            printParamList("wLList", otdrModuleParameters.wLList);
            
        } else if ("GET-MEAS-PLS-LMAX" == commandBlock) {
            otdrModuleParameters.lMaxList = getParamList(param);
            printParamList("lMaxList", otdrModuleParameters.lMaxList);
            
        } else if ("GET-MEAS-PLS-RES" == commandBlock) {
            otdrModuleParameters.resList = getParamList(param);
            printParamList("resList", otdrModuleParameters.resList);
            // With needToSetOnGet the list reply snaps res to the nearest supported entry and
            // sends it. Example: res 2.5 and list 1.0, 2.0, 4.0 give distances 1.5, 0.5 and 1.5,
            // so 2.0 is sent; on a tie the earlier entry wins because the test is strict.
            if (needToSetOnGet) {
                if (otdrModuleParameters.res != null &&
                    !otdrModuleParameters.res.isEmpty()) {
                    int resIndex = 0;
                    // Entries at this distance or further never replace index 0, which is also
                    // what gets sent when none is nearer.
                    float deltaRes = 240000;
                    float tmpDelta;
                    for(int i = 0; i < otdrModuleParameters.resList.length; i++) {
                        tmpDelta = java.lang.Math.abs(Float.valueOf(otdrModuleParameters.res) - Float.valueOf(otdrModuleParameters.resList[i]));
                        if (tmpDelta < deltaRes) {
                            deltaRes = tmpDelta;
                            resIndex = i;
                        }
                    }
                    otdrModuleParameters.res = otdrModuleParameters.resList[resIndex];
                    queueCommand("SET-MEAS-PRM-RES", SID, UID, otdrModuleParameters.res);
                    return;
                }
            }
            
        } else if ("GET-MEAS-PLS-PLS" == commandBlock) {
            otdrModuleParameters.plsList = getParamList(param);
            printParamList("plsList", otdrModuleParameters.plsList);
            if (needToSetOnGet) {
                if (otdrModuleParameters.pls != null &&
                    !otdrModuleParameters.pls.isEmpty()) {
                    int plsIndex = 0;
                    int deltaPls = 20000;
                    int tmpDelta;
                    for(int i = 0; i < otdrModuleParameters.plsList.length; i++) {
                        // Values are parsed as long and narrowed to int before subtracting; the
                        // nearest entry closer than 20000 wins, otherwise index 0.
                        tmpDelta = java.lang.Math.abs(Long.valueOf(otdrModuleParameters.pls).intValue() - Long.valueOf(otdrModuleParameters.plsList[i]).intValue());
                        if (tmpDelta < deltaPls) {
                            plsIndex = i;
                            deltaPls = tmpDelta;
                        }
                    }
                    otdrModuleParameters.pls = otdrModuleParameters.plsList[plsIndex];
                    queueCommand("SET-MEAS-PRM-PLS", SID, UID, otdrModuleParameters.pls);
                    return;
                }
            }
            
        } else if ("GET-MEAS-PLS-NAVR"== commandBlock) {
            otdrModuleParameters.navrList = getParamList(param);
            printParamList("navrList", otdrModuleParameters.navrList);
            if (needToSetOnGet) {
                // nAvr must hold a whole number here, or Long.valueOf throws.
                if (otdrModuleParameters.nAvr != null) {
                    int nAvrIndex = 0;
                    int delta_n = 1000000;
                    int tmpDelta;
                    for(int i = 0; i < otdrModuleParameters.navrList.length; i++) {
                        tmpDelta = java.lang.Math.abs(Long.valueOf(otdrModuleParameters.nAvr).intValue() - Long.valueOf(otdrModuleParameters.navrList[i]).intValue());
                        if (tmpDelta < delta_n) {
                            delta_n = tmpDelta;
                            nAvrIndex = i;
                        }
                    }
                    otdrModuleParameters.nAvr = otdrModuleParameters.navrList[nAvrIndex];
                    queueCommand("SET-MEAS-PRM-NAVR", SID, UID, otdrModuleParameters.nAvr);
                    return;
                }
            }
            
        } else if ("GET-MEAS-PLS-TAVR"== commandBlock) {
            otdrModuleParameters.tavrList = getParamList(param);
            printParamList("tavrList", otdrModuleParameters.tavrList);
            if (needToSetOnGet) {
                // pick the nearest averaging time from the list
                if (otdrModuleParameters.tAvr != null) {
                    // Starting distance of one hour in milliseconds: only entries closer than that
                    // can replace index 0.
                    long dMillims = 3600000;
                    long tmpDMillims;
                    int tAverIndex = 0;
                    for(int i = 0; i < otdrModuleParameters.tavrList.length; i++) {
                        String tmpTAvr = otdrModuleParameters.tavrList[i];
                        // Durations use '-' between fields; after swapping to ':' a value of five
                        // characters or fewer is read as mm:ss and a longer one as HH:mm:ss.
                        // Example: tAvr 00-30 and list 00-15, 01-00, 03-00 give differences of 15
                        // s, 30 s and 150 s, so 00-15 is sent.
                        tmpTAvr = tmpTAvr.replace('-', ':');
                        Calendar averTime = Calendar.getInstance();
                        Calendar cmpAverTime =  Calendar.getInstance();
                        TimeZone tz = averTime.getTimeZone();
                        // Both strings are parsed by the same formatter into times on the same
                        // day, so subtracting the two instants compares the two durations.
                        tz.setRawOffset(0);
                        averTime.setTimeZone(tz);
                        cmpAverTime.setTimeZone(tz);
                        try {
                            SimpleDateFormat formatter = new SimpleDateFormat();
                            if (tmpTAvr.length() <= 5)
                                formatter.applyPattern("mm:ss");
                            else
                                formatter.applyPattern("HH:mm:ss");
                            
                            cmpAverTime.setTime(formatter.parse(tmpTAvr));
                            if (otdrModuleParameters.tAvr.length() <= 5)
                                formatter.applyPattern("mm:ss");
                            else
                                formatter.applyPattern("HH:mm:ss");
                            averTime.setTime(formatter.parse(otdrModuleParameters.tAvr.replace('-', ':')));
                            long tAverMillims = averTime.getTimeInMillis();
                            tmpDMillims = java.lang.Math.abs(tAverMillims - cmpAverTime.getTimeInMillis());
                            if (dMillims > tmpDMillims) {
                                tAverIndex = i;
                                dMillims = tmpDMillims;
                            }
                        } catch(ParseException pe){
                            System.out.printf("unparseable date:%s\n", tmpTAvr);
                        }
                    }
                    otdrModuleParameters.tAvr = otdrModuleParameters.tavrList[tAverIndex];
                    queueCommand("SET-MEAS-PRM-TAVR", SID, UID, otdrModuleParameters.tAvr);
                    return;
                }
            }
            
        } else if ("GET-MEAS-PRM-WL" == commandBlock) {
            otdrModuleParameters.wL = param;      
            
        } else if ("GET-MEAS-PRM-LMAX" == commandBlock) {
            otdrModuleParameters.lMax = param;
            
        } else if ("GET-MEAS-PRM-RES" == commandBlock) {
            otdrModuleParameters.res = param;
            
        } else if ("GET-MEAS-PRM-PLS" == commandBlock) {
            otdrModuleParameters.pls = param;
            
        } else if ("GET-MEAS-PRM-NAVR" == commandBlock) {
            otdrModuleParameters.nAvr = param;
            
        } else if ("GET-MEAS-PRM-TAVR" == commandBlock) {
            otdrModuleParameters.tAvr = param;
            
        } else if ("GET-MEAS-PRM-BC" == commandBlock) {
            otdrModuleParameters.bC = param;
            
         } else if ("GET-MEAS-PRM-RI" == commandBlock) {
             otdrModuleParameters.rI = param;
            
        } else if ("GET-MEAS-PRM-ISTA" == commandBlock) {
            otdrModuleParameters.isTA = param;
            
        } else if ("GET-MEAS-PRM-ISLP" == commandBlock) {
            otdrModuleParameters.isLP = param;
            
        } else if ("GET-MEAS-PRM-ISHR" == commandBlock) {
            otdrModuleParameters.isHR = param;
            
        } else if ("GET-MEAS-PRM-ISFL" == commandBlock) {
            otdrModuleParameters.isFl = param;
            
                 
        } else if ("CONN-DEV-INIT" == commandBlock) {
            // The CONN-DEV-INIT payload becomes SID for every command queued from here on, while
            // entries already queued keep the SID they were built with. The reads that follow fill
            // the lists and current values, and time averaging is set OFF before its state and the
            // averaging lists are read.
            SID = param;
            queueCommand("GET-MEAS-PLS-WL", SID, UID, "");
            queueCommand("GET-MEAS-PLS-LMAX", SID, UID, "");
            queueCommand("GET-MEAS-PLS-RES", SID, UID, "");
            queueCommand("GET-MEAS-PLS-PLS", SID, UID, "");
            queueCommand("GET-MEAS-PRM-WL", SID, UID, "");
            queueCommand("GET-MEAS-PRM-LMAX", SID, UID, "");
            queueCommand("GET-MEAS-PRM-RES", SID, UID, "");
            queueCommand("GET-MEAS-PRM-PLS", SID, UID, "");
            mainClass.getOTDRModuleParameters().isTA = "OFF";
            queueCommand("SET-MEAS-PRM-ISTA", SID, UID, mainClass.getOTDRModuleParameters().isTA);
            queueCommand("GET-MEAS-PRM-ISTA", SID, UID, "");
            queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
            queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
            queueCommand("GET-MEAS-PRM-NAVR", SID, UID, "");
            queueCommand("GET-MEAS-PRM-TAVR", SID, UID, "");
            queueCommand("GET-MEAS-PRM-BC", SID, UID, "");
            queueCommand("GET-MEAS-PRM-RI", SID, UID, "");
            queueCommand("GET-MEAS-PRM-ISLP", SID, UID, "");
            queueCommand("GET-MEAS-PRM-ISHR", SID, UID, "");
            queueCommand("GET-MEAS-PRM-ISFL", SID, UID, "");
            
        } else if ("STRT-MEAS-ITER" == commandBlock) {
            queueCommand("STEP-MEAS-ITER", SID, UID, "");
            // The payload is the iteration count; for example 10 makes the progress bar run from 0
            // to 10. The first STEP is already queued above.
            numberOfIterations = (int) (long) Long.valueOf(param);
            if (otdrProgressDialog != null) {
                otdrProgressDialog.setMaximum(numberOfIterations);
                otdrProgressDialog.setProgress(0);
            }
            iterationIndex = 0;
            MainClass.QDEBUG("number of iterations = %d\n", numberOfIterations);
            
        }else if ("STEP-MEAS-ITER" == commandBlock) {
            // Each completed step advances the progress bar and fetches the trace. An OK_LAST
            // reply marks the final step: clearing strtMeasIterParam there makes the GET-MEAS-SOR
            // handler finish instead of queueing another step.
            MainClass.QDEBUG("step %d from %d completed\n", ++iterationIndex, numberOfIterations);
            if (otdrProgressDialog != null) {
                otdrProgressDialog.setProgress(iterationIndex);
            }
             
            if (okLastMessage == responseType) {
                strtMeasIterParam = null;
                if (otdrProgressDialog != null) {
                    otdrProgressDialog.setVisible(false);
            }

                queueCommand("GET-MEAS-SOR", SID, UID, "");
            }
            else {
                queueCommand("GET-MEAS-SOR", SID, UID, "");
            }
        
        }else if ("GET-MEAS-SOR" == commandBlock) {
            // While a measurement is running, each fetched trace is followed by another step,
            // giving a STEP and GET-MEAS-SOR cycle that ends after an OK_LAST step or a stopMeas
            // call.
            if (strtMeasIterParam != null) {
                queueCommand("STEP-MEAS-ITER", SID, UID, "");
            } else {
                if (connected)
                    mainClass.updateMesauringMenuAndToolBar(MainClass.InstrumentState.CONNECTED);
                else
                    mainClass.updateMesauringMenuAndToolBar(MainClass.InstrumentState.DISCONNECTED);
                

                // disable "WAIT" cursor
                mainClass.mainFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));


                // SVP ref params updating
                int sfIndex = mainClass.getCurrentSorFileIndex();
                // Records the module's filter, low-power and high-resolution states in the current
                // SorFile; isFl, isLP and isHR must already have been read.
                // setMeasuringParametersAccordingSorFile reads the two filter bytes back as text
                // and treats NO as filter off.
                SorFile sorFile = mainClass.getSorFile(sfIndex);
                if (sorFile != null) {
                    sorFile.isSVPReferenceParamsPresent = true;
                    if (mainClass.getOTDRModuleParameters().isFl.toUpperCase().compareTo("OFF") == 0) {
                        sorFile.svpReferenceParams.filterCode[0] = 78;
                        sorFile.svpReferenceParams.filterCode[1] = 79;
                    } else {
                        sorFile.svpReferenceParams.filterCode[0] = 79;
                        sorFile.svpReferenceParams.filterCode[1] = 78;
                    }
                    if (mainClass.getOTDRModuleParameters().isLP.toUpperCase().compareTo("OFF") == 0)
                        sorFile.svpReferenceParams.isLowPower = 0;
                    else
                        sorFile.svpReferenceParams.isLowPower = 1;
                    
                    if (mainClass.getOTDRModuleParameters().isHR.toUpperCase().compareTo("OFF") == 0)
                        sorFile.svpReferenceParams.isHighResolution = 0;
                    else
                        sorFile.svpReferenceParams.isHighResolution = 1;
                }                
                Toolkit.getDefaultToolkit().beep();
            }
        
        } else if ("STOP-MEAS-ITER" == commandBlock) {
            // A stopped measurement still has its last trace fetched; strtMeasIterParam is already
            // null, so that fetch ends the cycle.
            queueCommand("GET-MEAS-SOR", SID, UID, ""); 
        }
        
        
    }
    
    /**
     * Non-null while a measurement runs, holding the STRT-MEAS-ITER argument; the step cycle and
     * stopMeas both test it.
     */
    private String strtMeasIterParam = null;    
    /**
     * Queues the start of a measurement in averaging or live mode while the worker is held at its
     * wait, so it does not begin another command while the flag and queue change; the reply
     * handlers then drive the cycle.
     */
    public void startMeas(boolean isAverage) {
        mainClass.updateMesauringMenuAndToolBar(MainClass.InstrumentState.MEASURING);
        setSuspended(true);
        if (isAverage)
            strtMeasIterParam = "AVER";
        else
            strtMeasIterParam = "LIVE";
        queueCommand("STRT-MEAS-ITER", SID, UID, strtMeasIterParam);
        setSuspended(false);
        
    }  
        
    /**
     * Does nothing when no measurement is running. Clearing strtMeasIterParam stops the cycle from
     * queueing further steps, and the wait cursor set here is reset when the last GET-MEAS-SOR is
     * handled.
     */
    public void stopMeas() {
        if (strtMeasIterParam == null)
            return;
        mainClass.updateMesauringMenuAndToolBar(MainClass.InstrumentState.STOPPING_MEASURING);
        
        mainClass.mainFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        setSuspended(true);
        queueCommand("STOP-MEAS-ITER", SID, UID, "FAST");
        strtMeasIterParam = null;
        setSuspended(false);
    }
    
    /**
     * Only pauses the worker before it takes its next command; a command already sent still
     * completes.
     */
    public void setSuspended(boolean to) {
        isSuspended = to;
    }
    
    /**
     *  Wait for send request or receive a response
     */
    @Override
    public void run() {
        OTDRModuleParameters otdrModuleParameters = mainClass.getOTDRModuleParameters();
        
        // connected was set by connect() before the thread started; a failed link, or none at all,
        // clears it so the command loop is skipped and run goes straight to cleanup.
        if (otdrIO != null) {
            if (!otdrIO.connect()) {
                connected = false;
            }
        }
        else
            connected = false;
        
        if (connected)
            MainClass.QDEBUG("run: connected...\n");
        
        
        // The find dialog's label text is kept so the loop can restore it if it changes while
        // searching.
        if (otdrFindDialog != null) {
            otdrFindDialog.startTimer();
            otdrFindDialogText = otdrFindDialog.getLabelText();            
        } else
            otdrFindDialogText = "connecting...";
        
        if (connected)
            mainClass.updateMesauringMenuAndToolBar(MainClass.InstrumentState.CONNECTED);
        else
            mainClass.updateMesauringMenuAndToolBar(MainClass.InstrumentState.DISCONNECTED);
        
        
                
        // One command per pass: wait while suspended, update the find dialog, then send the head
        // entry only once the previous reply has been fully handled.
        while (connected) {

            while(isSuspended);
            // Checked again after the wait because disconnect() clears both flags to release it.
            if (!connected)
                break;
            
            if (otdrFindDialog != null) {
                if ((otdrFindDialog.isVisible())
                        && (otdrFindDialog.getButtonStateIndex() == OTDRFindDialog.BUTTON_STATE_CANCEL)) {
                    
                    
                    if (otdrFindDialog.getLabelText() != otdrFindDialogText) {
                        otdrFindDialog.setLabelText(otdrFindDialogText);
                    }
                    
                    // testInit decides when the module counts as found; the dialog then switches
                    // to its OK state and shows the SID from CONN-DEV-INIT.
                    if (otdrModuleParameters.testInit()) {
                        otdrFindDialog.setButtonStateIndex(OTDRFindDialog.BUTTON_STATE_OK);
                        String tmpS = mainClass.getResourceString("FOUND_OTDR_MODULE");
                        tmpS = tmpS + "  \"" + SID + "\"";
                        otdrFindDialog.setLabelText(tmpS);
                        otdrFindDialog.stopTimer();
                        otdrFindDialog.setIcon(mainClass.loadImageIcon("resources/connect0.gif"));
                    }
                    
                } 
            } 

            while(commandQueue == null);
            // readyToSendCommand stays false from connect() until all start-up commands are
            // queued, and from each send until its reply is handled, so only one command is
            // outstanding at a time.
            if (commandQueue.length > 0 && readyToSendCommand) {
                readyToSendCommand = false;
                
                sendToServer(commandQueue[0].command);

                MainClass.QDEBUG("before getResponseFromServer for %s\n", commandQueue[0].command);
                
                // Busy-loops until ';' arrives or the link fails.
                String resp = getResponseFromServer();
                
                // A response cut short by disconnect() is dropped and the loop ends.
                if (connected && resp.length() != 0) {
                    MainClass.QDEBUG("after getResponseFromServer =  %s, len = %d\n", resp, resp.length());
                    
                    String param = findParam(resp);
                    
                    // DENIED with ER_SIGNAL clears every queued command and keeps the link; any
                    // other ER_ code disconnects. A DENIED payload without ER_ goes on to normal
                    // handling.
                    if (responseType == deniedMessage) {
                        if (-1 != param.indexOf("ER_SIGNAL")) {
                            if (otdrProgressDialog != null)
                                otdrProgressDialog.setVisible(false);
                            
                            // disable "WAIT" cursor
                            mainClass.mainFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            
                            JOptionPane.showMessageDialog(mainClass.mainFrame, mainClass.getResourceString("LIVE_FIBER_ERROR_STRING"), mainClass.getResourceString("titleString"), JOptionPane.ERROR_MESSAGE); 
                            
                            // Removes the head repeatedly until the queue is empty; continue then
                            // skips processResponse for the refused command.
                            while(commandQueue.length > 0)
                                removeCommandFromQueue(commandQueue[0].commandBlock);
                            readyToSendCommand = true;
                            mainClass.updateMesauringMenuAndToolBar(MainClass.InstrumentState.CONNECTED);
                            continue;
                            
                        } else if (-1 != param.indexOf("ER_")) {
                            
                            String message = String.format("Error response: %s\n", param);
                            MainClass.QDEBUG(message);
                            JOptionPane.showMessageDialog(mainClass.mainFrame, message, mainClass.getResourceString("titleString"), JOptionPane.ERROR_MESSAGE); 
                            disconnect();
                            break;
                        }                        
                    }
                    // The GET-MEAS-SOR payload is the trace size in bytes, rounded from a decimal,
                    // so 12345.0 gives 12345. That many raw bytes follow the text reply on the
                    // link and are read here, before any other command is sent.
                    if ("GET-MEAS-SOR" == commandQueue[0].commandBlock) {
                        int  fileSize = Math.round(Float.valueOf(param));
                        if (fileSize < 0) {
                            MainClass.QDEBUG("Invalid file size: %s\n", param);
                            disconnect();
                            break;
                        }
                        ByteArrayOutputStream sorStream = new ByteArrayOutputStream();
                        int i = 0;
                        // The index only advances when a byte arrives; a read of -1 means no byte yet
                        // and is retried. A read error or disconnect keeps the bytes received so far.
                        for(i = 0; i < fileSize && connected;) {
                            try { 
                                int ib = otdrIO.read();
                                if (-1 == ib)
                                    continue;
                                sorStream.write((byte) ib);
                                i++;
                            } catch(OTDRIO.OTDRIOException e) {
                                MainClass.QDEBUG("OTDRIOException:\n", e.getMessage());
                                disconnect();
                                break;
                            }
                        }                        
                        byte[] sorBuffer = sorStream.toByteArray();
                        
                        // The trace is loaded into the currently selected SorFile, whose trace
                        // checkbox is switched on; a parse failure shows an error, but the views
                        // below are refreshed all the same.
                        int sfIndex = mainClass.getCurrentSorFileIndex();
                        SorFile sorFile = mainClass.getSorFile(sfIndex);
                        
                        
                        if (sorFile != null) {
                            if (!mainClass.otdrControlPanel.isRfgChecked(sfIndex)) {
                                mainClass.otdrControlPanel.setRfgChecked(sfIndex, true);
                                mainClass.otdrControlPanel.updateUI();
                            }
                            if (sorFile.createFromBuffer(sorBuffer))
                                sorFile.setDefaultMeasureParameters(mainClass);
                            else
                                JOptionPane.showMessageDialog(mainClass.mainFrame, mainClass.getResourceString("FILE_FROMAT_ERROR"), mainClass.getResourceString("titleString"), JOptionPane.ERROR_MESSAGE); 
                            
                            mainClass.updateAll();
                        }
                        
                            
                            
                        RfgView rfgView = mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView(); 
                        mainClass.otdrWindow.getRfgBackGroundPanel().updateUI();
                        rfgView.invalidateView();  
                        rfgView.updateUI();
                                                
                        mainClass.updateStatusBar();
                        mainClass.updateOtdrControlPanel();
                    }
                    // processResponse runs before the head is removed, so any follow-up it queues
                    // keeps the queue non-empty and waitForCompleteCommands keeps waiting for it.
                    processResponse(commandQueue[0].commandBlock, param, commandQueue[0].needToSetOnGet);
                    removeCommandFromQueue(commandQueue[0].commandBlock);
                    readyToSendCommand = true;                    
                    
                } else {
                    // Reached when the link was dropped during the exchange or the reply was
                    // empty; either way the loop ends.
                    if (connected)
                        disconnect();

                    MainClass.QDEBUG("Empty response!!!\n");
                    break;
                }
            }
        }
        // Every exit from the loop above leaves connected false; the remaining steps hide open
        // dialogs, close the link and report the state to the menus.
        if ((otdrProgressDialog != null) && otdrProgressDialog.isVisible())
            otdrProgressDialog.setVisible(false);
        if ((mainClass.getOTDRParametersDialog() != null) && mainClass.getOTDRParametersDialog().isVisible())
            mainClass.getOTDRParametersDialog().setVisible(false);
        if ((otdrFindDialog != null) && otdrFindDialog.isVisible())
            otdrFindDialog.setVisible(false);
        if (otdrIO != null)
            otdrIO.disconnect();
        
        MainClass.QDEBUG("thread exited...\n");
        
        if (connected)
            mainClass.updateMesauringMenuAndToolBar(MainClass.InstrumentState.CONNECTED);
        else
            mainClass.updateMesauringMenuAndToolBar(MainClass.InstrumentState.DISCONNECTED);
    }
    
    /**
     * Callable once per object: setDaemon is allowed only before start(), and a thread can be
     * started only once. connected is set first because run() reads it as soon as it begins.
     */
    public void connect() {
        setDaemon(true);
        setPriority(NORM_PRIORITY);
        connected = true;
        start();
        
        // The log-in and identification commands go out with an empty SID; the last one,
        // CONN-DEV-INIT, returns the SID used afterwards.
        SID = "";
        UID = "RTUAdmin";
        
        queueCommand("ACT-USER", SID, UID, "unchanged");
        queueCommand("GET-PROT-REV", SID, UID, "");
        queueCommand("GET-PROT-VER", SID, UID, "");
        queueCommand("GET-SOFT-NAME", SID, UID, "");
        queueCommand("GET-SOFT-VER", SID, UID, "");
        queueCommand("GET-FULL-VER", SID, UID, "");        
        queueCommand("CONN-DEV-INIT", SID, UID, "SPI:/dev/svpdev/spi0:2250000");        

        // Set last so the worker sends nothing until the whole start-up sequence is queued in
        // order.
        readyToSendCommand = true;   
    }
    /**
     * Only clears flags: the worker notices at its next check and run() closes the link on exit.
     * Clearing isSuspended releases a worker held in its wait loop.
     */
    public void disconnect() {
        connected = false;
        setSuspended(false);
        MainClass.QDEBUG("connected = false\n");
    }
    
    
    /**
     * Collects bytes one at a time until the ';' that ends a reply and decodes them with the
     * platform charset. A read of -1 is retried at once; a read error disconnects and returns the
     * bytes read so far, possibly none.
     */
    private String getResponseFromServer() {
        byte[] buffer = new byte[0];
        while (connected) {
            int ib = -1;
            
            try {
                ib = otdrIO.read();
            } catch(OTDRIO.OTDRIOException e) {
                MainClass.QDEBUG("OTDRIOException:\n", e.getMessage());
                disconnect();
                break;
            }
            if (-1 == ib)
                continue;
            byte b = (byte) ib;
            buffer = queueByte(buffer, b);
            
            // ';' terminates a response
            if ((byte) 0x3B == b) {
                break;                
            }
            

        }
        return new String(buffer, 0, buffer.length);
    }
    
    /**
     * Writes the command and a line feed byte by byte; on a write error it disconnects and leaves
     * the rest unsent.
     */
    private void sendToServer(String cmd) {
        MainClass.QDEBUG(cmd + "\n");
        cmd = cmd + "\n";
        byte[] b = cmd.getBytes();
        
        
        int i = 0;
        
        for( i = 0; i < b.length;) {
            try {
                otdrIO.write(b[i++]);
            } catch(OTDRIO.OTDRIOException e) {
                MainClass.QDEBUG("OTDRIOException:\n", e.getMessage());
                disconnect();
                break;
            }
        }
    }
    
    public void setOTDRFindDialog(OTDRFindDialog to) {
        otdrFindDialog = to;
    }
    
    public void setOTDRProgressDialog(OTDRProgressDialog to) {
        otdrProgressDialog = to;
    }
    
    /**
     * Counts queued commands including the one being handled, since entries are removed only after
     * their reply is processed.
     */
    public int nCommands() {
        if (commandQueue == null)
            return 0;
        if (commandQueue.length ==0)
            return 0;
        else
            return commandQueue.length;
    }
    
    /**
     * Queues a device disconnect and a fresh CONN-DEV-INIT, then spins on the calling thread until
     * testInit holds or the link drops, with no time limit.
     */
    public void reconnectOTDR() {

        setSuspended(true);
        queueCommand("DISC-DEV", SID, UID, "");
        queueCommand("CONN-DEV-INIT", SID, UID, "SPI:/dev/svpdev/spi0:2250000");
        setSuspended(false);

        while(!mainClass.getOTDRModuleParameters().testInit() && isConnected());
    }
    
    /**
     * Spins until the queue drains, the link drops or WAIT_TIMEOUT passes. With commands still
     * queued after 3000 ms it logs the timeout and returns anyway, so callers cannot assume their
     * commands finished.
     */
    public void waitForCompleteCommands() {
        long startTime = System.currentTimeMillis();
        long tmpTime = startTime;
        
        while ((nCommands() > 0) && isConnected()){
            tmpTime = System.currentTimeMillis();
            if (WAIT_TIMEOUT <= (tmpTime - startTime))
                break;
        }
        MainClass.QDEBUG("waitForCompleteCommands: elapsed %d ms, nCommands=%d\n", tmpTime - startTime, nCommands());
        if (WAIT_TIMEOUT <= (tmpTime - startTime))
            System.out.println("TL1RTUClient error: WAIT_TIMEOUT !!!");
        
    }
    
    /**
     * Configures the module to repeat the acquisition stored in sorFile. Returns -1 when the
     * module is not initialised, -2 for a null file, -3 when the file has no data points, -4 when
     * disconnected, else 0. The worker is held while commands are built, so GET replies queued
     * with needToSetOnGet cannot be handled before the target values they snap to are stored.
     */
    public int setMeasuringParametersAccordingSorFile(SorFile sorFile) {
        
        OTDRModuleParameters otdrModuleParameters = mainClass.getOTDRModuleParameters();
        
        
        int ret = 0;
        boolean deviceInited = otdrModuleParameters.testInit();
        MainClass.QDEBUG("++++++++++++++STARTING setMeasuringParametersAccordingSorFile +++++++++++++++++++++++++\n");
        if (!deviceInited) {
            return -1;
        }
        
        if (sorFile == null) {
            return -2;
        }
        
        if (!sorFile.isDataPtsPresent){
            return -3;
        }
        
        if (!connected){
            return -4;
        }
        
        setSuspended(true);
        
        deviceInited = false;
        
        int i = 0;
        // Each entry is stored in wL before its test, so with no match wL ends as the last list
        // entry. After removing SM and line ends the digits must parse as a long, which is
        // compared with the file's nominal wavelength.
        for(i = 0; i < otdrModuleParameters.wLList.length; i++) {
            String tmpS = otdrModuleParameters.wLList[i];
            otdrModuleParameters.wL = tmpS;
            tmpS = tmpS.replace("SM ", "");
            tmpS = tmpS.replace("\r", "");
            tmpS = tmpS.replace("\n", "");
            if (Long.parseLong(tmpS) == sorFile.genParams.nominalWaveLength) {
                MainClass.QDEBUG("WL found: %s\n", otdrModuleParameters.wL);
                break;
            }
        }
        queueCommand("SET-MEAS-PRM-WL", SID, UID, otdrModuleParameters.wL);
        
        float fLMax;
        // The stored range is divided by 10 and scaled by distanceMultiplier, so 500 with
        // multiplier 1 gives 50.0; without it the range is recalculated from the acquisition
        // range. The result is rounded to one decimal.
        if (sorFile.fxdParams.acquisitionRangeDistance != 0)
            fLMax = ((float)sorFile.fxdParams.acquisitionRangeDistance / 10.0f) * sorFile.fxdParams.distanceMultiplier;
        else
             fLMax = (float) sorFile.recalcDistance(sorFile.getTimeIndex(sorFile.fxdParams.acquisitionRange));
        fLMax = (float) Math.round(fLMax * 10.0f) / 10.0f;
        
        otdrModuleParameters.lMax = null;
        for(i = 0; i < otdrModuleParameters.lMaxList.length; i++) {
            String tmpS = otdrModuleParameters.lMaxList[i];
            if (java.lang.Math.abs(Float.valueOf(tmpS) - fLMax) < 0.0001) {
                otdrModuleParameters.lMax = tmpS;
                MainClass.QDEBUG("lMax found: %s == %f\n", otdrModuleParameters.lMax, fLMax);
                break;
            }
        }
        
        // No exact entry: take the smallest entry above fLMax. Example: fLMax 30.0 and list 10,
        // 25, 50, 100 give 50. If none is larger, index 0 is used.
        if (otdrModuleParameters.lMax == null) {
            int lMaxIndex = 0;
            float tmp_delta_km;
            float delta_km = 1000;
            
            for(i = 0; i < otdrModuleParameters.lMaxList.length; i++) {
                float tmpF = Float.valueOf(otdrModuleParameters.lMaxList[i]);
                tmp_delta_km = tmpF - fLMax;
                if (tmp_delta_km > 0 && tmp_delta_km < delta_km) {
                    lMaxIndex = i;
                    delta_km = tmp_delta_km;
                }
            }
            otdrModuleParameters.lMax = otdrModuleParameters.lMaxList[lMaxIndex];
            MainClass.QDEBUG("lMax found: %s nearest biggest to  %f\n", otdrModuleParameters.lMax, fLMax);
        }
        queueCommand("SET-MEAS-PRM-LMAX", SID, UID, otdrModuleParameters.lMax);
        
        if (sorFile.fxdParams.averagingTime != 0) {
            // averagingTime divided by 10 gives seconds: 1800 gives 180 s, formatted as 03:00 and
            // sent as 03-00. An hour or more, read from the 12-hour HOUR field, switches to
            // HH:mm:ss, so 3600 s gives 01-00-00.
            int averSeconds = sorFile.fxdParams.averagingTime / 10;
            
            Calendar averTime = Calendar.getInstance();
            TimeZone tz = averTime.getTimeZone();
            tz.setRawOffset(0);
            averTime.setTimeZone(tz);
            averTime.setTimeInMillis(averSeconds * 1000);
            otdrModuleParameters.isTA = "ON";
            int hours = averTime.get(Calendar.HOUR);
            
            SimpleDateFormat formatter;
            if (hours > 0)
                formatter = new SimpleDateFormat ("HH:mm:ss");
            else
                formatter = new SimpleDateFormat ("mm:ss");
            formatter.setTimeZone(tz);
            otdrModuleParameters.tAvr = formatter.format(averTime.getTime());
            otdrModuleParameters.tAvr = otdrModuleParameters.tAvr.replace(':', '-');

            MainClass.QDEBUG("averSeconds = %d = %s\n", averSeconds, otdrModuleParameters.tAvr);
        } else if (sorFile.fxdParams.numberOfAverages != 0){
            long lNAvr;
            // A software name containing IIT divides the file's count by 4096, so 8192 gives 2;
            // the result is at least 1.
            if (otdrModuleParameters.softName.toUpperCase().contains("IIT"))
                lNAvr = (long) sorFile.fxdParams.numberOfAverages / 4096;
            else
                lNAvr = sorFile.fxdParams.numberOfAverages;
            if (0 == lNAvr)
                lNAvr = 1;
            otdrModuleParameters.nAvr = String.format("%d", lNAvr);
            otdrModuleParameters.isTA = "OFF";
        }
        // With both averaging fields zero, isTA keeps its earlier value and no new averaging
        // target is set.
        queueCommand("SET-MEAS-PRM-ISTA", SID, UID, otdrModuleParameters.isTA);
        
        // The list is requested with needToSetOnGet, so its reply snaps tAvr or nAvr to a
        // supported value and queues the matching SET.
        if (otdrModuleParameters.isTA.toUpperCase().compareTo("ON") == 0) {
            queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "", true);
        } else
            queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "", true);
        
        // groupIndex is divided by 100000, so 146800 gives 1.46800; a comma from the default
        // locale is turned back into a point.
        otdrModuleParameters.rI = String.format("%1.5f", sorFile.fxdParams.groupIndex / 100000.0);
        otdrModuleParameters.rI = otdrModuleParameters.rI.replace(',', '.');
        queueCommand("SET-MEAS-PRM-RI", SID, UID, otdrModuleParameters.rI);
        
        // pls comes from the first pulse width used; res is 1000 times the distance between the
        // two adjacent points starting at positiveDistanceIndex, rounded to two decimals. Both are
        // snap targets for the GET replies queued here.
        if (sorFile.fxdParams.totalNumberOfPulseWidthsUsed > 0) {
            
            queueCommand("GET-MEAS-PLS-PLS", SID, UID, "", true);
            otdrModuleParameters.pls = String.format("%d", sorFile.fxdParams.pulseWidthsUsed[0]);
            double dDL = (1000.0 * sorFile.recalcDistance(sorFile.positiveDistanceIndex, sorFile.positiveDistanceIndex + 1));
            dDL = (double) Math.round(dDL * 100.0) / 100.0;
            otdrModuleParameters.res = String.format("%.2f", (float) dDL);
            otdrModuleParameters.res = otdrModuleParameters.res.replace(',', '.');
            queueCommand("GET-MEAS-PLS-RES", SID, UID, "", true);
            
        }
        
        // backscatterCoefficient is divided by 10 and negated, so 800 gives -80.0.
        otdrModuleParameters.bC = String.format("%.1f", -(float) sorFile.fxdParams.backscatterCoefficient / 10.0f);
        otdrModuleParameters.bC = otdrModuleParameters.bC.replace(',', '.');
        queueCommand("SET-MEAS-PRM-BC", SID, UID, otdrModuleParameters.bC);
        
        // Filter, low-power and high-resolution switches are sent only when the file carries these
        // reference parameters; the filter bytes read as text NO mean off.
        if (sorFile.isSVPReferenceParamsPresent) {
            String filter = new String(sorFile.svpReferenceParams.filterCode);
            if (filter.toUpperCase().compareTo("NO") == 0)
                otdrModuleParameters.isFl = "OFF";
            else
                otdrModuleParameters.isFl = "ON";
            if (sorFile.svpReferenceParams.isLowPower == 0)
                otdrModuleParameters.isLP = "OFF";
            else
                otdrModuleParameters.isLP = "ON";
            if (sorFile.svpReferenceParams.isHighResolution == 0)
                otdrModuleParameters.isHR = "OFF";
            else
                otdrModuleParameters.isHR = "ON";
            queueCommand("SET-MEAS-PRM-ISFL", SID, UID, otdrModuleParameters.isFl);
            queueCommand("SET-MEAS-PRM-ISLP", SID, UID, otdrModuleParameters.isLP);
            queueCommand("SET-MEAS-PRM-ISHR", SID, UID, otdrModuleParameters.isHR);
        }
        
        
        MainClass.QDEBUG("++++++++++++++FINISHING setMeasuringParametersAccordingSorFile +++++++++++++++++++++++++\n");
        MainClass.QDEBUG("ret = %d\n", ret);
        // The worker is released only after every command above is queued; the call then waits up
        // to WAIT_TIMEOUT for them and for the SET commands their replies add.
        setSuspended(false);
        
        waitForCompleteCommands();

        
        
        
        return ret;
    }
    
    
    
    /**
     * Sends every current setting to the module in one batch, choosing TAVR when isTA is exactly
     * ON and NAVR otherwise, then waits for the queue to drain.
     */
    public void queueSetAllPrm() {
        
        MainClass.QDEBUG("----------------------------------queueSetAllPrm----------------------------------\n");
        
        
        setSuspended(true);
        
        queueCommand("SET-MEAS-PRM-WL", SID, UID, mainClass.getOTDRModuleParameters().wL);
        queueCommand("SET-MEAS-PRM-LMAX", SID, UID, mainClass.getOTDRModuleParameters().lMax);
        queueCommand("SET-MEAS-PRM-RES", SID, UID, mainClass.getOTDRModuleParameters().res);
        queueCommand("SET-MEAS-PRM-PLS", SID, UID, mainClass.getOTDRModuleParameters().pls);
        queueCommand("SET-MEAS-PRM-ISTA", SID, UID, mainClass.getOTDRModuleParameters().isTA);
        if (mainClass.getOTDRModuleParameters().isTA.compareTo("ON") == 0)
            queueCommand("SET-MEAS-PRM-TAVR", SID, UID, mainClass.getOTDRModuleParameters().tAvr);
        else
            queueCommand("SET-MEAS-PRM-NAVR", SID, UID, mainClass.getOTDRModuleParameters().nAvr);
        queueCommand("SET-MEAS-PRM-BC", SID, UID, mainClass.getOTDRModuleParameters().bC);
        queueCommand("SET-MEAS-PRM-RI", SID, UID, mainClass.getOTDRModuleParameters().rI);
        queueCommand("SET-MEAS-PRM-ISLP", SID, UID, mainClass.getOTDRModuleParameters().isLP);
        queueCommand("SET-MEAS-PRM-ISHR", SID, UID, mainClass.getOTDRModuleParameters().isHR);
        queueCommand("SET-MEAS-PRM-ISFL", SID, UID, mainClass.getOTDRModuleParameters().isFl);        
        
        setSuspended(false);
        
        waitForCompleteCommands();
        
    }
    
    /**
     * A wavelength change resends the full parameter set.
     */
    public void changeWL() {
        queueSetAllPrm();
    }  
    /**
     * After setting the range, re-reads the resolution, pulse and averaging lists and values so
     * the local copies match the module after the change.
     */
    public void changeLMax() {
        
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-LMAX", SID, UID, mainClass.getOTDRModuleParameters().lMax);
        
        queueCommand("GET-MEAS-PLS-RES", SID, UID, "");
        queueCommand("GET-MEAS-PLS-PLS", SID, UID, "");
        queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
        queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
        queueCommand("GET-MEAS-PRM-RES", SID, UID, "");
        queueCommand("GET-MEAS-PRM-PLS", SID, UID, "");
        queueCommand("GET-MEAS-PRM-TAVR", SID, UID, "");
        queueCommand("GET-MEAS-PRM-NAVR", SID, UID, "");
        setSuspended(false);
        
        waitForCompleteCommands();
    }
    
    /**
     * After setting the resolution, re-reads the averaging lists and values.
     */
    public void changeRes(){
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-RES", SID, UID, mainClass.getOTDRModuleParameters().res);
        
        queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
        queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
        queueCommand("GET-MEAS-PRM-TAVR", SID, UID, "");
        queueCommand("GET-MEAS-PRM-NAVR", SID, UID, "");
        setSuspended(false);

        waitForCompleteCommands();
    } 
    
    /**
     * Sets the pulse width only; nothing is re-read.
     */
    public void changePls() {
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-PLS", SID, UID, mainClass.getOTDRModuleParameters().pls);
        setSuspended(false);
        
        waitForCompleteCommands();
        
        
    }
    
    /**
     * After setting the average count, re-reads the averaging-time list and value.
     */
    public void changeNAvr() {
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-NAVR", SID, UID, mainClass.getOTDRModuleParameters().nAvr);
        queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
        queueCommand("GET-MEAS-PRM-TAVR", SID, UID, "");        
        setSuspended(false);
        waitForCompleteCommands();
    }
    
    /**
     * After setting the averaging time, re-reads the average-count list and value.
     */
    public void changeTAvr() {
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-TAVR", SID, UID, mainClass.getOTDRModuleParameters().tAvr);
        queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
        queueCommand("GET-MEAS-PRM-NAVR", SID, UID, "");
        setSuspended(false);
        waitForCompleteCommands();
    }
    
    /**
     * Switches between time and count averaging and re-reads both lists and both values.
     */
    public void changeIsTAvr() {
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-ISTA", SID, UID, mainClass.getOTDRModuleParameters().isTA);
        queueCommand("GET-MEAS-PLS-NAVR", SID, UID, "");
        queueCommand("GET-MEAS-PLS-TAVR", SID, UID, "");
        queueCommand("GET-MEAS-PRM-NAVR", SID, UID, "");
        queueCommand("GET-MEAS-PRM-TAVR", SID, UID, "");
        setSuspended(false);
        
        waitForCompleteCommands();
    }
    
    /**
     * After setting the index, re-reads the resolution list and value.
     */
    public void changeRI() {
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-RI", SID, UID, mainClass.getOTDRModuleParameters().rI);
        queueCommand("GET-MEAS-PLS-RES", SID, UID, "");
        queueCommand("GET-MEAS-PRM-RES", SID, UID, "");
        setSuspended(false);
        
        waitForCompleteCommands();        
    }

    /**
     * This and the following setters each send one setting and wait, re-reading nothing.
     */
    public void changeBC() {
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-BC", SID, UID, mainClass.getOTDRModuleParameters().bC);
        setSuspended(false);
        waitForCompleteCommands();
    }   
    public void changeLP() {
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-ISLP", SID, UID, mainClass.getOTDRModuleParameters().isLP);
        setSuspended(false);
        waitForCompleteCommands();
    } 
    
    public void changeHR() {
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-ISHR", SID, UID, mainClass.getOTDRModuleParameters().isHR);
        setSuspended(false);
        waitForCompleteCommands();

    } 
    public void changeFL() {
        setSuspended(true);
        queueCommand("SET-MEAS-PRM-ISFL", SID, UID, mainClass.getOTDRModuleParameters().isFl);
        setSuspended(false);
        waitForCompleteCommands();
    }    
    
    private OTDRFindDialog otdrFindDialog = null;
    private OTDRProgressDialog otdrProgressDialog = null;
    private String otdrFindDialogText = "";
    /**
     * Shared between callers and the worker: true from connect() until disconnect() or a failed
     * link.
     */
    volatile boolean connected;
    private OTDRIO otdrIO;
    /**
     * Replaced as a whole by the synchronized queue methods. Only the worker removes entries, so
     * the head it is handling stays at index 0 while callers append.
     */
    private volatile CommandQueueElement[] commandQueue;
    private String UID;
    /**
     * Empty for the start-up commands, then the CONN-DEV-INIT payload.
     */
    private String SID;
    /**
     * Advanced only inside the synchronized queueCommand.
     */
    private int ctagIndex = 0;
    /**
     * Worker-side gate: false while a command is outstanding or before connect() has queued its
     * start-up sequence.
     */
    private volatile boolean readyToSendCommand = false;
    
    /**
     * Set by callers to hold the worker at the top of its loop while they queue a batch.
     */
    private volatile boolean isSuspended = false;
    /**
     * Iteration count from STRT-MEAS-ITER and steps completed so far, used for the progress bar.
     */
    private int numberOfIterations = 0;
    private int iterationIndex = 0;
}
