package com.belnovia.jw.controller;

import com.belnovia.jw.Messages;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * About box for JW.
 */
public class AboutBoxDialog extends JDialog {

    Main parent;

    /**
     * Constructor for AboutBoxDialog.
     * @param parent The invoking frame, which must be a Main frame
     */
    public AboutBoxDialog(Main parent) {
        this.parent = parent;

        this.setTitle(Messages.getString("AboutBoxDialog.AboutDialogTitle")); //$NON-NLS-1$

        JPanel aboutMainPanel = new JPanel();
        JPanel aboutLogoPanel = new JPanel();
        aboutLogoPanel.setLayout(new FlowLayout());

        // The logo is looked up on the classpath, and if it is absent the logo panel stays empty,
        // so the dialog still builds without the image.
        if (getClass().getResource("/images/logo.png") != null) {
            aboutLogoPanel.add(new JLabel(new ImageIcon(getClass().getResource("/images/logo.png")), SwingConstants.CENTER));
        }

        JPanel aboutTextPanel = new JPanel();
        aboutTextPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10)); // top, left, bottom, right
        aboutTextPanel.setLayout(new BoxLayout(aboutTextPanel, BoxLayout.Y_AXIS));
        // A fixed 10-pixel gap comes first, then glue; in a Y_AXIS BoxLayout the glue takes up any
        // extra height above the labels.
        aboutTextPanel.add(Box.createRigidArea(new Dimension(0,10)));
        aboutTextPanel.add(Box.createVerticalGlue());
        aboutTextPanel.add(new JLabel(Messages.getString("AboutBoxDialog.AboutDialogVersion") + ": 5.5.1 (build 2323)"));
        aboutTextPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        aboutTextPanel.add(new JLabel(Messages.getString("Main.CopyrightWord") + " 2001-2024 " + Messages.getString("Main.WiKIDCompanyName")));
        aboutTextPanel.add(new JLabel("Released under the GNU General Public License."));
        aboutTextPanel.add(Box.createRigidArea(new Dimension(0, 20)));
        aboutTextPanel.add(new JLabel(Messages.getString("Main.WiKIDURL")));

        aboutMainPanel.add(aboutLogoPanel);
        aboutMainPanel.add(aboutTextPanel);

        // The button is added to the text panel rather than the main panel, so it sits under the
        // web address in the same column.
        JButton button = new JButton("Close");
        aboutTextPanel.add(button);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        this.add(aboutMainPanel);

        // pack lays everything out at preferred sizes, and setSize then applies that same
        // preferred size to the window.
        this.pack();
        this.setSize(this.getPreferredSize());
    }
}
