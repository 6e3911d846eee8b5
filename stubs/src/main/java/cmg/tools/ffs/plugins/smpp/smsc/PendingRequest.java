package cmg.tools.ffs.plugins.smpp.smsc;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the unpublished SMSC module: the replies for one receiver.
 */
public class PendingRequest {

    private BlockingQueue<byte[]> responses = new LinkedBlockingQueue<byte[]>();

    public BlockingQueue<byte[]> getResponses() {
        return this.responses;
    }
}
