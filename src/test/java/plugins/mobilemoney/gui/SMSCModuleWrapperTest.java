/*
 * Drives SMSCModuleWrapper end to end. Each test starts it on port 2776, binds Cloudhopper SMPP
 * clients as FE and BE, and checks the outcome by polling MobileMoneyGUI's static status field and
 * log area. FE's handler answers each delivered message by submitting "Re: " plus its text back to
 * the sender, while BE submits only when a test asks it to. Starting, binding and the GUI updates
 * run on other threads, so the helpers retry binds, poll the text for up to about ten seconds and
 * flush the event thread between steps.
 */
package plugins.mobilemoney.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloudhopper.smpp.*;
import com.cloudhopper.smpp.impl.*;
import com.cloudhopper.smpp.pdu.*;
import com.cloudhopper.smpp.type.Address;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the jobs through SMSCModuleWrapper, with SMPP clients as FE, which answers each SMS, and BE.
 */
public class SMSCModuleWrapperTest {

    private SMSCModuleWrapper wrapper = new SMSCModuleWrapper(Logger.getLogger("test"));
    private DefaultSmppClient client = new DefaultSmppClient();
    private SmppSession feSession;
    private SmppSession beSession;

    @Before
    public void clearStatus() {
        // Only the status is reset before each test. The log area keeps lines from earlier tests,
        // so checks on it look for a substring.
        MobileMoneyGUI.setSmscStatus("");
    }

    @After
    public void stopSmsc() throws Exception {
        this.wrapper.shutdown();
        // Lets work already queued on the event thread finish before the next test clears the
        // status.
        waitForEventThread();
    }

    @Test
    public void testStartAndStop() throws Exception {
        startAndBindBoth();
        this.wrapper.shutdown();
        assertShows(MobileMoneyGUI.smscStatusField, "Stopped");
    }

    @Test
    public void testSendShowsReply() throws Exception {
        startAndBindBoth();
        SMS lSMS = new SMS("46701234567", "BALANCE");
        // FE's handler turns BALANCE into "Re: BALANCE" for 46701234567. The assertion after the
        // log check expects send to have returned with that reply already stored on the SMS.
        this.wrapper.send(lSMS);
        assertShows(MobileMoneyGUI.logArea, "<-- To 46701234567: Re: BALANCE");
        assertEquals("Re: BALANCE", lSMS.getPlainMessageResponse());
    }

    @Test
    public void testPushShowsInLogArea() throws Exception {
        startAndBindBoth();
        SubmitSm lSubmitSm = new SubmitSm();
        lSubmitSm.setDestAddress(new Address(SmppConstants.TON_INTERNATIONAL, SmppConstants.NPI_E164, "46709876543"));
        lSubmitSm.setShortMessage("Paid".getBytes());
        // 46709876543 was never the sender of a send, so nothing waits for this message, yet it
        // must still reach the log area.
        this.beSession.submit(lSubmitSm, 5000L);
        assertShows(MobileMoneyGUI.logArea, "<-- To 46709876543: Paid");
    }

    @Test
    public void testNoBindWithinTimeout() throws Exception {
        // With timeout 1 and no client binding, the start is expected to give up, log the failure
        // and end with the status Stopped.
        start("1");
        assertShows(MobileMoneyGUI.smscStatusField, "Stopped");
        assertTrue(MobileMoneyGUI.logArea.getText().contains("FAILURE: Failed to initiate and bind"));
    }

    @Test(expected = NumberFormatException.class)
    public void testNonNumericTimeoutThrows() throws Exception {
        // The exception reaches this caller, so init parses the timeout text on the calling
        // thread.
        start("thirty");
    }

    private void start(String iTimeout) throws Exception {
        Map<String, Object> lSettings = new LinkedHashMap<String, Object>();
        lSettings.put(SMSCModuleWrapper.SMSC_BIND_PORT, "2776");
        lSettings.put(SMSCModuleWrapper.SMSC_BIND_TIMEOUT, iTimeout);
        // This builds FE_SYSTEM_ID and FE_SYSTEM_PWD as FE and FEpwd, and likewise for BE, which
        // matches the credentials that bind uses.
        for (String lSystem : new String[] {"FE", "BE"}) {
            lSettings.put(lSystem + "_SYSTEM_ID", lSystem);
            lSettings.put(lSystem + "_SYSTEM_PWD", lSystem + "pwd");
        }
        this.wrapper.init(lSettings);
    }

    private void startAndBindBoth() throws Exception {
        start("10");
        // The SMSC waits off the event thread.
        waitForEventThread();
        this.feSession = bind("FE", new DefaultSmppSessionHandler() {
            @Override
            public PduResponse firePduRequestReceived(PduRequest iRequest) {
                // Assumes every request FE receives is a deliver_sm; any other type throws
                // ClassCastException here.
                DeliverSm lDeliverSm = (DeliverSm) iRequest;
                SubmitSm lSubmitSm = new SubmitSm();
                lSubmitSm.setDestAddress(lDeliverSm.getSourceAddress());
                try {
                    waitForEventThread();
                    lSubmitSm.setShortMessage(("Re: " + new String(lDeliverSm.getShortMessage())).getBytes());
                    // With false the submit is not awaited, so the handler goes on to return its
                    // deliver_sm response without blocking for the submit_sm_resp.
                    SMSCModuleWrapperTest.this.feSession.sendRequestPdu(lSubmitSm, 5000L, false);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
                return iRequest.createResponse();
            }
        });
        this.beSession = bind("BE", new DefaultSmppSessionHandler());
        assertShows(MobileMoneyGUI.smscStatusField, "Started");
    }

    private SmppSession bind(String iSystemId, DefaultSmppSessionHandler iHandler) throws Exception {
        SmppSessionConfiguration lConfiguration = new SmppSessionConfiguration(SmppBindType.TRANSCEIVER, iSystemId, iSystemId + "pwd");
        lConfiguration.setHost("localhost");
        lConfiguration.setPort(2776);
        // The SMSC listens only once its thread runs the bind.
        for (int lTry = 0; lTry < 30; lTry++) {
            try {
                return this.client.bind(lConfiguration, iHandler);
            } catch (Exception ex) {
                Thread.sleep(100L);
            }
        }
        return this.client.bind(lConfiguration, iHandler);
    }

    private static void assertShows(JTextComponent iField, String iText) throws Exception {
        // Polls up to 100 times at 100 ms, so missing text fails the test after roughly 10 s
        // rather than at once.
        for (int lTry = 0; lTry < 100 && !iField.getText().contains(iText); lTry++) {
            Thread.sleep(100L);
        }
        assertTrue(iField.getText().contains(iText));
    }

    private static void waitForEventThread() throws Exception {
        // invokeAndWait on an empty task returns only after every event queued before it has run.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
