/*
 * Builds an undecorated, non-resizable 650x295 startup window centred on screen, with a splash
 * image spanning the grid and a read-only status text area laid over its right-hand part. Callers
 * append progress lines through println, which rebuilds and resets the whole text each time.
 * Closing the window ends the application.
 */
package org.cymetix.manager.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.cymetix.kernal.io.Source;

public class SplashWindow extends JFrame
{

	public SplashWindow()
	{
		initComponents();
		// Any Throwable while loading the icon is swallowed, so the window still appears without
		// it.
		try {
			setIconImage(new Source("/org/cymetix/manager/util/IconImage.png").toImage());
		} catch (Throwable t) {}
	}

	private void initComponents()
	{
		jStatusTextArea = new JTextArea();
		jBackgroundPicture = new JLabel();

		setTitle("Starting Running Reality...");
		setBackground(new Color(255, 255, 255));
		setMaximizedBounds(new Rectangle(200, 200, 320, 200));
		setName("Starting Del Galaxium");
		setUndecorated(true);
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt)
			{
				exitForm(evt);
			}
		});
		getContentPane().setLayout(new GridBagLayout());

		jStatusTextArea.setEditable(false);
		jStatusTextArea.setFont(new Font("Helvetica Neue", 0, 12));
		jStatusTextArea.setText("Loading...");
		jStatusTextArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jStatusTextArea.setMargin(new Insets(12, 12, 12, 12));
		jStatusTextArea.setOpaque(false);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.ipady = 5;
		// The text area shares the picture's rows (the picture spans rows 0 to 2), so being
		// non-opaque it sits over the image; the 510-pixel left inset keeps it in the right-hand
		// part.
		gridBagConstraints.insets = new Insets(10, 510, 10, 10);
		getContentPane().add(jStatusTextArea, gridBagConstraints);

		jBackgroundPicture.setBackground(new Color(255, 255, 255));
		jBackgroundPicture.setHorizontalAlignment(SwingConstants.LEFT);
		jBackgroundPicture.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/util/SplashImage.jpg")));
		jBackgroundPicture.setVerticalAlignment(SwingConstants.BOTTOM);
		// Identical min, max and preferred sizes of 600x360 keep the layout from resizing the
		// picture.
		jBackgroundPicture.setMaximumSize(new Dimension(600, 360));
		jBackgroundPicture.setMinimumSize(new Dimension(600, 360));
		jBackgroundPicture.setOpaque(true);
		jBackgroundPicture.setPreferredSize(new Dimension(600, 360));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		getContentPane().add(jBackgroundPicture, gridBagConstraints);

		setSize(new Dimension(650, 295));
		setLocationRelativeTo(null);
	}

	private void exitForm(WindowEvent evt)
	{
		// Exits the whole JVM, not just this window.
		System.exit(0);
	}

	String status = "";

	public void println(String s)
	{
		// status starts empty, so the first call yields a leading newline and replaces the initial
		// "Loading..." text; every call rewrites the full text.
		status = status + "\n" + s;
		jStatusTextArea.setText(status);
	}

	private JLabel jBackgroundPicture;
	private JTextArea jStatusTextArea;

}
