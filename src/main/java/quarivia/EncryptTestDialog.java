package quarivia;

import javax.swing.JDialog;

/** The encryption test window opened from the menu. */
public class EncryptTestDialog extends JDialog
{
    public EncryptTestDialog(PhoneEngine engine)
    {
        setTitle("Encryption test");
    }
}
