/*
 * Builds the Swing window that runs the SMSC. Text fields hold the bind port, the bind timeout and
 * the FE and BE system ids and passwords. Three buttons pass those settings, a typed SMS or a stop
 * request to the one SMSCModuleWrapper given to the constructor. Any exception from the wrapper is
 * caught in the button handler and reported by writeFailure, both in the log area and as a severe
 * entry on SMSCModuleWrapper.theLogger. The status field and log area are static, so code with no
 * window reference can update them through setSmscStatus and writeToLogArea, and the tests read
 * them directly.
 */
package plugins.mobilemoney.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The main window, which plays the SMSC between phone users and the mobile money platform.
 */
public class MobileMoneyGUI extends JFrame {

    /**
     * Static, so every window shares these two components; a Swing component has only one parent,
     * so building a second window would move them out of the first.
     */
    public static JTextField smscStatusField = new JTextField("Stopped");
    static JTextArea logArea = new JTextArea(20, 60);

    public MobileMoneyGUI(final SMSCModuleWrapper iSmscModuleWrapper) {
        super("Mobile Money SMSC");
        smscStatusField.setEditable(false);
        logArea.setEditable(false);

        // Two columns, so each label and the field added after it form one row; zero rows lets the
        // grid grow to fit however many pairs are added.
        JPanel lFields = new JPanel(new GridLayout(0, 2));
        final Map<String, JTextField> lSettingFields = new LinkedHashMap<String, JTextField>();
        // Keys and default values alternate, so the array must have even length. The LinkedHashMap
        // it fills keeps the rows and the settings passed to init in this order.
        String[] lDefaults = {SMSCModuleWrapper.SMSC_BIND_PORT, "2775", SMSCModuleWrapper.SMSC_BIND_TIMEOUT, "30",
            SMSCModuleWrapper.FE_SYSTEM_ID, "FE", SMSCModuleWrapper.FE_SYSTEM_PWD, "fepwd",
            SMSCModuleWrapper.BE_SYSTEM_ID, "BE", SMSCModuleWrapper.BE_SYSTEM_PWD, "bepwd"};
        for (int i = 0; i < lDefaults.length; i += 2) {
            // The key serves both as the settings key and, with underscores turned to spaces, as
            // the row label, so a key X_Y is labelled X Y.
            lSettingFields.put(lDefaults[i], addField(lFields, lDefaults[i].replace('_', ' '), lDefaults[i + 1]));
        }
        lFields.add(new JLabel("SMSC status"));
        lFields.add(smscStatusField);
        final JTextField lSenderField = addField(lFields, "Sender", "46700000001");
        final JTextField lMessageField = addField(lFields, "Message", "");
        final JTextField lEncodingField = addField(lFields, "Encoding", "ASCII");

        JPanel lButtons = new JPanel();
        addButton(lButtons, "Start SMSC", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent iEvent) {
                // Texts are read when the button is pressed, so edits made before starting count.
                // Every value goes in as a String, the port and timeout included, and init does
                // any conversion; the test shows init throwing NumberFormatException for a timeout
                // such as thirty, which lands in the catch below.
                Map<String, Object> lSettings = new LinkedHashMap<String, Object>();
                for (Map.Entry<String, JTextField> lField : lSettingFields.entrySet()) {
                    lSettings.put(lField.getKey(), lField.getValue().getText());
                }
                try {
                    iSmscModuleWrapper.init(lSettings);
                } catch (Exception ex) {
                    writeFailure("initiate SMSC", ex);
                }
            }
        });
        addButton(lButtons, "Send SMS", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent iEvent) {
                // Sender, message and encoding are used as typed, with no check here; an empty
                // message field gives an SMS with empty text.
                SMS lSMS = new SMS(lSenderField.getText(), lMessageField.getText());
                lSMS.setEncoding(lEncodingField.getText());
                try {
                    iSmscModuleWrapper.send(lSMS);
                } catch (Exception ex) {
                    writeFailure("send SMS", ex);
                }
            }
        });
        addButton(lButtons, "Stop SMSC", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent iEvent) {
                try {
                    iSmscModuleWrapper.shutdown();
                } catch (Exception ex) {
                    writeFailure("stop SMSC", ex);
                }
            }
        });

        add(lFields, BorderLayout.NORTH);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        add(lButtons, BorderLayout.SOUTH);
    }

    private static JTextField addField(JPanel iPanel, String iLabel, String iText) {
        JTextField lField = new JTextField(iText);
        iPanel.add(new JLabel(iLabel));
        iPanel.add(lField);
        return lField;
    }

    private static void addButton(JPanel iPanel, String iText, ActionListener iListener) {
        JButton lButton = new JButton(iText);
        lButton.addActionListener(iListener);
        iPanel.add(lButton);
    }

    /**
     * For example, writeFailure("send SMS", ex) shows "FAILURE: Failed to send SMS, see logfile
     * for more info." in the window, while the logger gets the same prefix followed by the
     * exception's toString.
     */
    private static void writeFailure(String iAction, Exception iException) {
        writeToLogArea("FAILURE: Failed to " + iAction + ", see logfile for more info.");
        SMSCModuleWrapper.theLogger.severe("FAILURE: Failed to " + iAction + ": " + iException);
    }

    /**
     * Append a line to the log area
     */
    public static void writeToLogArea(String iLine) {
        logArea.append(iLine + "\n");
    }

    public static void setSmscStatus(String iStatus) {
        smscStatusField.setText(iStatus);
    }

    /**
     * Start the program: a logger that also writes to mobilemoney.log, the wrapper and the window
     */
    public static void main(String[] iArgs) throws Exception {
        Logger lLogger = Logger.getLogger("plugins.mobilemoney");
        // The true argument appends to mobilemoney.log in the working directory instead of
        // overwriting it on each start.
        FileHandler lFileHandler = new FileHandler("mobilemoney.log", true);
        // Without this, a FileHandler writes XML records.
        lFileHandler.setFormatter(new SimpleFormatter());
        lLogger.addHandler(lFileHandler);
        final SMSCModuleWrapper lSmscModuleWrapper = new SMSCModuleWrapper(lLogger);
        // The wrapper is made on the main thread, but the window is built and shown on the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MobileMoneyGUI lGui = new MobileMoneyGUI(lSmscModuleWrapper);
                // Closing the window ends the JVM without going through the Stop SMSC handler.
                lGui.setDefaultCloseOperation(EXIT_ON_CLOSE);
                lGui.pack();
                lGui.setVisible(true);
            }
        });
    }
}
