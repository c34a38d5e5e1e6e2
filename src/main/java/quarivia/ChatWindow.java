package quarivia;

import java.awt.BorderLayout;
import javax.swing.*;

/** The chat window (API_Chat, the Chat buttons): the peer, the conversation and a line to send. */
final class ChatWindow extends JDialog
{
    final JTextField peerField = new JTextField();
    final JTextArea history = new JTextArea(12, 40);
    final JTextField input = new JTextField();

    ChatWindow(final quariviaMain window, String peer)
    {
        super(window, "Chat", false);
        peerField.setText(peer);
        history.setEditable(false);
        history.setLineWrap(true);
        JButton send = new JButton("Send");
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel("To "), BorderLayout.WEST);
        top.add(peerField, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(input, BorderLayout.CENTER);
        bottom.add(send, BorderLayout.EAST);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(history), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        java.awt.event.ActionListener action = e -> {
            String text = input.getText();
            if (text.length() > 0 && peerField.getText().trim().length() > 0 && window.API_SendChat(-1, peerField.getText().trim(), text)) input.setText("");
            else if (text.length() > 0) window.reportFailure();
        };
        send.addActionListener(action);
        input.addActionListener(action);
        pack();
        setLocationRelativeTo(window);
    }
}
