package com.belnovia.jw.controller;

import com.belnovia.jw.Messages;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * KeyPad for secure entry of PINs, with the digit buttons in shuffled order.
 */
public class KeyPad extends JPanel {

    private final ActionListener actionListener;

    /**
     * Not final because a setter exists. A listener set after construction is not attached to the
     * panel or the buttons, since init only adds it once.
     */
    private KeyListener keyListener;

    public JButton delButton;
    public JButton clearButton;

    /**
     * Constructor
     * @param actionListener Action listener to handle events
     * @param keyListener Key listener to handle events
     */
    public KeyPad(ActionListener actionListener, KeyListener keyListener) {
        this.actionListener = actionListener;
        this.keyListener = keyListener;
        init();
    }

    /**
     * Constructor
     * @param actionListener Action listener to handle events
     */
    public KeyPad(ActionListener actionListener) {
        this.actionListener = actionListener;
        init();
    }

    private void init() {
        if (keyListener != null) {
            addKeyListener(keyListener);
        }
        // The 4x3 grid has 12 cells: ten digits plus del at index 9 and clear at index 11. A digit
        // fills index 10, the middle of the bottom row.
        this.setLayout(new GridLayout(4, 3));

        ArrayList<String> al = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            al.add(i + "");
        }

        // Each new KeyPad gets a fresh random digit order, so button positions differ between
        // uses.
        Collections.shuffle(al);

        Iterator<String> it = al.iterator();

        // The ten non-special indices use up exactly the ten digits. Adding special cells would
        // leave digits out, and removing one would make it.next() throw NoSuchElementException.
        for (int i = 0; i < 12; i++) {
            if (i == 9) {
                delButton = makeButton(Messages.getString("del"));
                add(delButton);
            } else if (i == 11) {
                clearButton = makeButton(Messages.getString("clear"));
                add(clearButton);
            } else {
                add(makeButton(it.next()));
            }
        }
    }

    private JButton makeButton(String buttonText) {
        JButton button = new JButton(buttonText);
        // Every button shares one ActionListener, so the listener has to tell the buttons apart by
        // the event.
        button.addActionListener(actionListener);
        if (keyListener != null) {
            button.addKeyListener(keyListener);
        }
        return button;
    }

    /**
     * Get the KeyListener
     * @return KeyListener
     */
    public KeyListener getKeyListener() {
        return keyListener;
    }

    /**
     * Set the KeyListener
     * @param keyListener KeyListener to use with the KeyPad
     */
    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }
}
