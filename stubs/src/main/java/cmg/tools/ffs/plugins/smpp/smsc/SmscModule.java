package cmg.tools.ffs.plugins.smpp.smsc;

import com.cloudhopper.smpp.*;
import com.cloudhopper.smpp.impl.*;
import com.cloudhopper.smpp.pdu.*;
import com.cloudhopper.smpp.type.*;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Stand-in for the unpublished SMSC module: a small SMSC on Cloudhopper SMPP.
 */
public class SmscModule implements SmppServerHandler {

    private SmppServerConfiguration configuration = new SmppServerConfiguration();
    private Logger logger;
    private String targetSystemId;
    private Map<String, String> passwords = new LinkedHashMap<String, String>();
    private Map<String, SmppServerSession> sessions = new ConcurrentHashMap<String, SmppServerSession>();
    private Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<String, PendingRequest>();
    private PendingRequestListener catchAllListener;
    private DefaultSmppServer server;

    public SmscModule(Map<String, Object> iInitMap, Logger iLogger) {
        this.configuration.setPort(Integer.parseInt((String) iInitMap.get("bind.port")));
        this.logger = iLogger;
    }

    public void setTargetSystem(String iSystemId, String iPassword) {
        this.targetSystemId = iSystemId;
        this.passwords.put(iSystemId, iPassword);
    }

    public void setCallbackSystem(String iSystemId, String iPassword) {
        this.passwords.put(iSystemId, iPassword);
    }

    public void setCatchAllPendingRequestListener(PendingRequestListener iListener) {
        this.catchAllListener = iListener;
    }

    /**
     * Listen on the bind port and, unless iNoWait, wait until iCount systems have bound
     * @throws Exception if they have not bound in time
     */
    public void bind(int iCount, long iTimeoutMillis, boolean iNoWait) throws Exception {
        this.server = new DefaultSmppServer(this.configuration, this);
        this.server.start();
        long lDeadline = System.currentTimeMillis() + iTimeoutMillis;
        while (!iNoWait && this.sessions.size() < iCount) {
            if (System.currentTimeMillis() > lDeadline) {
                this.server.destroy();
                throw new Exception("Systems not bound in time");
            }
            Thread.sleep(50L);
        }
    }

    /**
     * Deliver a SMS from iSender to the target system and return the reply it submits to iSender
     * @throws Exception if the target system is not bound or no reply comes in time
     */
    public byte[] send(String iSender, byte[] iMessage, Byte iDcs, int iUseMessagePayload, long iTimeoutMillis) throws Exception {
        DeliverSm lDeliverSm = new DeliverSm();
        lDeliverSm.setSourceAddress(new Address(SmppConstants.TON_INTERNATIONAL, SmppConstants.NPI_E164, iSender));
        lDeliverSm.setShortMessage(iMessage);
        PendingRequest lPendingRequest = new PendingRequest();
        this.pendingRequests.put(iSender, lPendingRequest);
        try {
            this.sessions.get(this.targetSystemId).sendRequestPdu(lDeliverSm, iTimeoutMillis, false);
            byte[] lReply = lPendingRequest.getResponses().poll(iTimeoutMillis, TimeUnit.MILLISECONDS);
            if (lReply == null) {
                throw new Exception("No reply to " + iSender + " in time");
            }
            return lReply;
        } finally {
            this.pendingRequests.remove(iSender);
        }
    }

    public void shutdown() {
        this.server.destroy();
    }

    @Override
    public void sessionBindRequested(Long iSessionId, SmppSessionConfiguration iConfiguration, BaseBind iBind) throws SmppProcessingException {
        String lPassword = this.passwords.get(iBind.getSystemId());
        if (lPassword == null || !lPassword.equals(iBind.getPassword())) {
            this.logger.warning("Refused bind of " + iBind.getSystemId());
            throw new SmppProcessingException(SmppConstants.STATUS_BINDFAIL);
        }
    }

    @Override
    public void sessionCreated(Long iSessionId, SmppServerSession iSession, BaseBindResp iBindResp) {
        iSession.serverReady(new DefaultSmppSessionHandler() {
            @Override
            public PduResponse firePduRequestReceived(PduRequest iRequest) {
                if (iRequest instanceof SubmitSm) {
                    SubmitSm lSubmitSm = (SubmitSm) iRequest;
                    String lReceiver = lSubmitSm.getDestAddress().getAddress();
                    PendingRequest lPendingRequest = SmscModule.this.pendingRequests.get(lReceiver);
                    if (lPendingRequest != null) {
                        lPendingRequest.getResponses().add(lSubmitSm.getShortMessage());
                    } else {
                        lPendingRequest = new PendingRequest();
                        lPendingRequest.getResponses().add(lSubmitSm.getShortMessage());
                        SmscModule.this.catchAllListener.received(lReceiver, lPendingRequest);
                    }
                }
                return iRequest.createResponse();
            }
        });
        this.sessions.put(iSession.getConfiguration().getSystemId(), iSession);
    }

    @Override
    public void sessionDestroyed(Long iSessionId, SmppServerSession iSession) {
        this.sessions.remove(iSession.getConfiguration().getSystemId());
        iSession.destroy();
    }
}
