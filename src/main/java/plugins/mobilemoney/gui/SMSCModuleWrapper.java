package plugins.mobilemoney.gui;

import cmg.tools.ffs.plugins.smpp.smsc.PendingRequest;
import cmg.tools.ffs.plugins.smpp.smsc.PendingRequestListener;
import cmg.tools.ffs.plugins.smpp.smsc.SmscModule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Bridges the GUI and the SMSC module. Each public method hands its work to another thread, a new
 * one for init and send, else the Swing event thread, and returns before that work runs. Failures
 * go only to the log area and the logger, never to the caller.
 */
public class SMSCModuleWrapper implements PendingRequestListener {

    //SMSC initiation properties
    public static final String SMSC_BIND_PORT = "SMSC_BIND_PORT";
    public static final String SMSC_BIND_TIMEOUT = "SMSC_BIND_TIMEOUT";
    public static final String FE_SYSTEM_ID = "FE_SYSTEM_ID";
    public static final String FE_SYSTEM_PWD = "FE_SYSTEM_PWD";
    public static final String BE_SYSTEM_ID = "BE_SYSTEM_ID";
    public static final String BE_SYSTEM_PWD = "BE_SYSTEM_PWD";

    private SmscModule smscModule;
    public static Logger theLogger;

    /**
     * Create a wrapper that logs to the specified logger
     * @param iLogger logger used by the wrapper and the SMSC Module
     */
    public SMSCModuleWrapper(Logger iLogger) {
        // theLogger is static, so the logger of the most recently built wrapper is used by every
        // instance.
        theLogger = iLogger;
    }

    /**
     * Initialize a SMSC Module instance with specified SMSC settings
     * @param iSmscSettings SMSC settings
     * @throws Exception if any occurred while initializing SMSC Module
     */
    public void init(Map<String, Object> iSmscSettings) throws Exception {
        String lBindPort = (String) iSmscSettings.get(SMSC_BIND_PORT);
        String lFESystemId = (String) iSmscSettings.get(FE_SYSTEM_ID);
        String lFESystemPwd = (String) iSmscSettings.get(FE_SYSTEM_PWD);
        String lBESystemId = (String) iSmscSettings.get(BE_SYSTEM_ID);
        String lBESystemPwd = (String) iSmscSettings.get(BE_SYSTEM_PWD);
        // The timeout is a string of seconds. A missing or non-numeric value throws here, before
        // any module is created.
        final long lTOWait = Long.parseLong((String) iSmscSettings.get(SMSC_BIND_TIMEOUT));

        Map<String, Object> initMap = new LinkedHashMap<String, Object>();
        initMap.put("bind.port", lBindPort);
        // Only the bind port goes into the module at construction; credentials are set afterwards.
        this.smscModule = new SmscModule(initMap, theLogger);
        this.smscModule.setTargetSystem(lFESystemId, lFESystemPwd);
        this.smscModule.setCallbackSystem(lBESystemId, lBESystemPwd);
        // Registering this wrapper as the catch-all listener routes incoming requests to
        // received().
        this.smscModule.setCatchAllPendingRequestListener(this);

        MobileMoneyGUI.writeToLogArea("INFO: SMSC initiated, waiting " + lTOWait + " seconds for SMSC clients to bind.");
        //bind to SMSC
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits lTOWait * 1000 milliseconds, so "30" gives 30000. Status becomes
                    // "Started" only if bind returns without an exception.
                    SMSCModuleWrapper.this.smscModule.bind(2, lTOWait * 1000L, false);
                    MobileMoneyGUI.writeToLogArea("INFO: SMSC clients binded.");
                    MobileMoneyGUI.setSmscStatus("Started");
                } catch (Exception ex) {
                    MobileMoneyGUI.writeToLogArea("FAILURE: Failed to initiate and bind SMSC clients, see logfile for more info.");
                    theLogger.severe("FAILURE: Failed to initiate and bind SMSC client.");
                    theLogger.severe(ex.toString());
                    MobileMoneyGUI.setSmscStatus("Stopped");
                }
            }
        }).start();

    }

    public void send(final SMS iSMS) throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String lEncoding = iSMS.getEncoding();
                    String sender = iSMS.getSender();
                    byte[] smsMsgByte = iSMS.getPlainMessageByte();
                    String smsMsgString = iSMS.getPlainMessage();
                    // Each send waits at most 15 seconds for a reply.
                    long timeoutMillis = 15000L;
                    Byte lDcs = null;
                    int lUseMessagePayload = -1;

                    MobileMoneyGUI.writeToLogArea("--> Sending SMS: " + "\n --> From "
                            + sender + ": " + smsMsgString);
                    byte[] resp = SMSCModuleWrapper.this.smscModule.send(sender, smsMsgByte, lDcs, lUseMessagePayload, timeoutMillis);
                    // The reply is decoded with the same charset used to encode the request.
                    iSMS.setPlainMessageResponse(new String(resp, lEncoding));
                    MobileMoneyGUI.writeToLogArea("<-- Received SMS: " + "\n <-- To "
                            + sender + ": " + iSMS.getPlainMessageResponse());
                } catch (Exception ex) {
                    MobileMoneyGUI.writeToLogArea("FAILURE: Failed to send SMS, see logfile for more info.");
                    theLogger.severe("FAILURE: Failed to send SMS.");
                    theLogger.severe(ex.toString());
                }
            }
        }).start();
    }

    /**
     * Shutdown the SMSC Module 
     * @throws Exception if any occurred while trying to shutdown the module
     */
    public void shutdown() throws Exception {
        // This check only logs; the shutdown below is queued either way.
        if (MobileMoneyGUI.smscStatusField.getText().equals("Stopped")) {
            MobileMoneyGUI.writeToLogArea("INFO: SMSC already stopped.");
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    MobileMoneyGUI.writeToLogArea("INFO: Stopping SMSC.");
                    SMSCModuleWrapper.this.smscModule.shutdown();
                    MobileMoneyGUI.writeToLogArea("INFO: SMSC stopped.");
                    MobileMoneyGUI.setSmscStatus("Stopped");
                } catch (Exception ex) {
                    MobileMoneyGUI.writeToLogArea("FAILURE: Failed to stop SMSC, see logfile for more info");
                    theLogger.severe("FAILURE: Failed to initiate and bind SMSC");
                    theLogger.severe(ex.toString());
                }
            }
        });
    }

    public void received(final String receiver, final PendingRequest pr) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Takes one queued response and always decodes it as ASCII, whatever encoding
                    // the SMS used.
                    final String resp = new String(pr.getResponses().poll(), "ASCII");
                    MobileMoneyGUI.writeToLogArea("<-- Received SMS: " + "\n <-- To "
                            + receiver + ": " + resp);
                } catch (Exception ex) {
                    theLogger.severe(ex.toString());
                }
            }
        });
    }
}
