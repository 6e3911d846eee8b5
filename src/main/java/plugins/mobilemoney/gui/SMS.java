/*
 * Holds one SMS's sender, text, reply text and charset name. Getters return an empty string for a
 * null text field, and the message and response getters also store that empty string back.
 * getPlainMessageByte encodes the text with the charset name.
 */
package plugins.mobilemoney.gui;

public class SMS {

    private String sender;
    private String plainMessage;
    private String plainMessageResponse;
    /**
     * The default charset name; getBytes throws UnsupportedEncodingException if a name set later
     * is unsupported.
     */
    private String encoding = "ASCII";

    public SMS(String iSender, String iMessage) {
        this.sender = iSender;
        this.plainMessage = iMessage;
    }

    public void setSender(String iSender) {
        this.sender = iSender;
    }

    public void setEncoding(String iEncoding) {
        this.encoding = iEncoding;
    }

    public void setPlainMessage(String iMessage) {
        this.plainMessage = iMessage;
    }

    public void setPlainMessageResponse(String iPlainMessageResponse) {
        this.plainMessageResponse = iPlainMessageResponse;
    }

    public String getSender() {
        // Unlike the other getters, this leaves a null sender field null.
        if (this.sender != null) {
            return this.sender;
        }
        return "";
    }

    public String getEncoding() {
        return this.encoding;
    }

    public String getPlainMessage() {
        if (this.plainMessage == null) {
            this.plainMessage = "";
        }
        return this.plainMessage;
    }

    public byte[] getPlainMessageByte() throws Exception {
        if (this.plainMessage == null) {
            this.plainMessage = "";
        }
        // Under the default ASCII encoding, each non-ASCII character becomes '?'.
        return this.plainMessage.getBytes(this.encoding);
    }

    public String getPlainMessageResponse() {
        if (this.plainMessageResponse == null) {
            this.plainMessageResponse = "";
        }
        return this.plainMessageResponse;
    }
}
