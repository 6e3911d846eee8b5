package cmg.tools.ffs.plugins.smpp.smsc;

/**
 * Stand-in for the unpublished SMSC module: takes the SMS that no send waits for.
 */
public interface PendingRequestListener {

    void received(String iReceiver, PendingRequest iPendingRequest);
}
