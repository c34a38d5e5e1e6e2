package quarivia;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The encryption test window opened from the menu. "Run test" checks the encodings the phone
 * sends with: the tunnel's packet encoding (encoded data differs and decodes back to the same
 * bytes) and the encrypted SockData framing of the tunnel transports (header, payload, trailer).
 * "Close" hides the window.
 */
public class EncryptTestDialog extends JDialog
{
    private final PhoneEngine engine;
    final JTextArea output = new JTextArea(10, 44);
    final JButton runButton = new JButton("Run test");
    final JButton closeButton = new JButton("Close");

    public EncryptTestDialog(PhoneEngine engine)
    {
        this.engine = engine;
        setTitle("Encryption test");
        output.setEditable(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(runButton);
        buttons.add(closeButton);
        getContentPane().add(new JScrollPane(output), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        runButton.addActionListener(e -> runTest());
        closeButton.addActionListener(new HideWindowListener(this));
    }

    /** Runs the test, shows and returns its report; the last line is "PASSED" or "FAILED". */
    public String runTest()
    {
        StringBuilder sb = new StringBuilder();
        boolean ok = true;
        try
        {
            byte[] plain = "INVITE sip:test@127.0.0.1 SIP/2.0\r\n\2\36\0\377".getBytes("ISO-8859-1");
            byte[] data = plain.clone();
            TTunnel t = new TTunnel(engine);
            int n = t.encode(data, data.length, 0);
            boolean changed = !java.util.Arrays.equals(data, plain);
            t.encode(data, n, 0);
            boolean back = n == plain.length && java.util.Arrays.equals(data, plain);
            sb.append("tunnel encoding: ").append(changed && back ? "ok" : "FAILED").append(" (").append(n).append(" bytes)\n");
            ok &= changed && back;

            SockData sd = new SockData(engine, "127.0.0.1", 5060, plain, plain.length, "enctest", null, false, true, 6, 0, null, null, null, null, null);
            if (sd.dataLength <= plain.length)
            {
                sb.append("encrypted framing: not available (no encryption key)\n");
            }
            else
            {
                int h = PhoneEngine.extendedHeader > 0 ? 6 : 4;
                byte[] d = sd.data;
                int e = sd.dataLength - h;
                boolean framed = h == 6
                        ? d[0] == d[e] && (d[2] ^ d[1]) == (d[e + 2] ^ d[e + 1])
                        : java.util.Arrays.equals(java.util.Arrays.copyOfRange(d, 0, 4), java.util.Arrays.copyOfRange(d, e, e + 4));
                sb.append("encrypted framing: ").append(framed ? "ok" : "FAILED").append(" (").append(sd.dataLength).append(" bytes)\n");
                ok &= framed;
            }
        }
        catch (Throwable e)
        {
            sb.append("error: ").append(e).append('\n');
            ok = false;
            engine.logError(3, "encrypttest", e);
        }
        sb.append(ok ? "PASSED" : "FAILED");
        output.setText(sb.toString());
        engine.log(5, "EVENT,encryption test " + (ok ? "passed" : "failed"));
        return sb.toString();
    }
}
